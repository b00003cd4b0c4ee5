/*
 * Stand-in for the user session of the server platform this library runs in.
 * One session per process: attributes live as long as the process, and its cube-server
 * connection is the cube stand-in's server on the host named by essbase.cube.host.
 */
package oracle.essbase.platform.security.session;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.session.IEssbase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.essbase.platform.util.PlatformSecurityException;

public class Session {

    private static final Session SESSION = new Session();

    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    private Session() {
    }

    public static Session getSession() throws PlatformSecurityException {
        return SESSION;
    }

    public Object getAttribute(String name) {
        return name == null ? null : attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        if (name != null && value != null) {
            attributes.put(name, value);
        }
    }

    public EssbaseConnection getEssbaseConnection() {
        return new EssbaseConnection();
    }

    /** The session's connection to the cube server. */
    public static class EssbaseConnection {

        public IEssOlapServer getServer() throws EssException {
            IEssOlapServer server = IEssbase.Home.create("12.2.1.1")
                    .signOn(System.getProperty("user.name"), "", false, null, "Embedded")
                    .getOlapServer(System.getProperty("essbase.cube.host", "localhost"));
            server.connect();
            return server;
        }
    }
}
