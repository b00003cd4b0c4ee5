package oracle.essbase.ds.helper;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

import java.util.ArrayList;
import java.util.List;

import oracle.essbase.ds.connection.EssbaseConnectionType;

import org.apache.commons.lang.StringUtils;

public class EssbaseDataSourceHelper {

  public static final String AGENT_PATH = "/agent";

  public static final String JAPI_PATH = "/japi";

  public static final String ESSBASE_PATH = "/essbase";

  /**
   * Method to get the Essbase applications list
   * @param connectionType Essbase Connection
   * @return List of Essbase applications
   * @throws EssException
   */
  public static List<String> getApplications(EssbaseConnectionType connectionType)
      throws EssException {
    List<String> applications = new ArrayList<String>();
    IEssbase essbase = IEssbase.Home.create("12.2.1.1");
    IEssOlapServer server = null;
    try {
      server = getEssbaseServer(essbase, connectionType);
      for (IEssBaseObject application : server.getApplications().getAll()) {
        applications.add(((IEssOlapApplication) application).getName());
      }
    } finally {
      release(essbase, server);
    }
    return applications;
  }

  /**
   * Method to get the Essbase cubes list
   * @param connectionType Essbase Connection
   * @param appName Essbase application name
   * @return List of Essbase cubes
   * @throws EssException
   */
  public static List<String> getCubes(EssbaseConnectionType connectionType,
      String appName) throws EssException {
    List<String> cubes = new ArrayList<String>();
    IEssbase essbase = IEssbase.Home.create("12.2.1.1");
    IEssOlapServer server = null;
    try {
      server = getEssbaseServer(essbase, connectionType);
      for (IEssBaseObject cube : server.getApplication(appName).getCubes().getAll()) {
        cubes.add(((IEssCube) cube).getName());
      }
    } finally {
      release(essbase, server);
    }
    return cubes;
  }

  /**
   * Method to get IEssOlapServer
   * @param essbase Essbase object that signs on; the caller signs it off
   * @param connectionType Essbase Connection
   * @return IEssOlapServer
   * @throws EssException
   */
  private static IEssOlapServer getEssbaseServer(IEssbase essbase,
      EssbaseConnectionType connectionType) throws EssException {
    IEssOlapServer server = null;
    IEssDomain dom = null;

    if (!StringUtils.isEmpty(connectionType.getUrl())) {
      // Get Essbase Server domain using full URL
      dom = essbase.signOn(connectionType.getUser(), connectionType.getPassword(),
          false, null, toJAPIPath(connectionType.getUrl()));
      // Get Essbase Server
      server = dom.getOlapServer(connectionType.getUrl());
    } else {
      // Get Essbase Server domain using the embedded provider
      dom = essbase.signOn(connectionType.getUser(), connectionType.getPassword(),
          false, null, "Embedded");
      // Get Essbase Server
      server = dom.getOlapServer(connectionType.getHost() + ":"
          + connectionType.getPort());
    }
    server.connect();
    return server;
  }

  /**
   * Disconnects the server, then signs off
   * @param essbase Essbase object
   * @param server IEssOlapServer, null when it was not reached
   * @throws EssException
   */
  private static void release(IEssbase essbase, IEssOlapServer server) throws EssException {
    if (server != null && server.isConnected()) {
      server.disconnect();
    }
    if (essbase.isSignedOn()) {
      essbase.signOff();
    }
  }

  /**
   * Method to convert into Essbase Agent path
   * @param url Essbase Connection URL
   * @return String
   */
  public static String toAgentPath(String url) {
    if (StringUtils.isEmpty(url))
      return "";
    if (url.endsWith(JAPI_PATH)) {
      url = url.replaceAll(JAPI_PATH, AGENT_PATH);
    } else if (url.endsWith(AGENT_PATH)) {
      // do nothing
    } else if (url.endsWith(ESSBASE_PATH)) {
      url += AGENT_PATH;
    }
    return url;
  }

  /**
   * Method to convert into Essbase Japi path
   * @param url Essbase Connection URL
   * @return String
   */
  public static String toJAPIPath(String url) {
    if (StringUtils.isEmpty(url))
      return "";
    if (url.endsWith(AGENT_PATH)) {
      url = url.replaceAll(AGENT_PATH, JAPI_PATH);
    } else if (url.endsWith(JAPI_PATH)) {
      // do nothing
    } else if (url.endsWith(ESSBASE_PATH)) {
      url += JAPI_PATH;
    }
    return url;
  }
}
