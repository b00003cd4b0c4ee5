/*
 * Keeps a list of named data-source connections in a connections.xml catalog file, either a global
 * one or one per application folder. Each change reads the whole list through JAXB, edits it in
 * memory and writes the whole list back through storeConnections. Passwords are encrypted just
 * before a write, and the one connection returned by get is decrypted. testConnection checks the
 * fields and opens and closes a live connection for each type without storing anything. For DB
 * connections whose driver matches a known template, the JDBC URL is built from host, port and
 * service before validation, both when saving and when testing.
 */
package oracle.essbase.ds.manager;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.session.IEssbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import oracle.essbase.catalog.dbaccess.beans.FileType;
import oracle.essbase.catalog.util.CatalogFileUtil;
import oracle.essbase.catalog.util.Constants;
import oracle.essbase.catalog.util.EssCatalogException;
import oracle.essbase.ds.connection.BIConnectionType;
import oracle.essbase.ds.connection.ConnectionList;
import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.ConnectionTypes;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.connection.EssbaseConnectionType;
import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.connection.JdbcConnectionTypes;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.CatalogHelper;
import oracle.essbase.ds.helper.DSDBConnectionHelper;
import oracle.essbase.ds.helper.DataSourceUtil;
import oracle.essbase.ds.helper.EssbaseDataSourceHelper;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.security.session.Session;
import oracle.essbase.platform.util.CommonLogger;
import oracle.essbase.platform.util.ExceptionUtil;
import oracle.essbase.platform.util.PlatformSecurityException;
import oracle.essbase.platform.util.StringUtil;
import oracle.essbase.security.utils.SecurityUtils;

import org.apache.commons.lang.StringUtils;

public class DataSourceConnectionManager
{
    public static final String DS_CONNECTION_PACKAGE = "oracle.essbase.ds.connection";
    /**
     * File name under which getAll reads and storeConnections writes the list, inside the global
     * connections folder or an application folder.
     */
    public static final String DS_CONNECTION_XML = "connections.xml";
    
    private static CommonLogger LOGGER = CommonLogger.createLogger(DataSourceConnectionManager.class);

    /**
     * Every member is static, so an instance holds no state.
     */
    public DataSourceConnectionManager()
    {
    }

    /**
     * Stores one connection into the list of targetApplication; null or empty means the global
     * list. An existing entry is matched through ConnectionType equality (contains/remove). With
     * replace false a match is an error; with replace true the old entry is removed and the new
     * one is added at the end of the list.
     */
    public static void save(String targetApplication, ConnectionType connection, boolean replace) throws DataSourceException
    {
        try {
            LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"save", StringUtil.convertToStringArray(new Object[] {connection, replace})});
            //Add URL to the properties
            
            if((connection instanceof DBConnectionType)&&(((DBConnectionType)connection).getDbDriver()!=null)){
            	// The URL is built before validateConnection, because validation rejects a
            	// connection that has a driver but a null dbURL.
            	setConnectionURL((DBConnectionType)connection);
            }
            
            validateConnection(connection);
            // The name is trimmed after the blankness check, so the stored name has no surrounding
            // spaces.
            connection.setName(connection.getName().trim());
            // Reads the current list fresh from the catalog; when no file exists yet this is an
            // empty list, so the first save creates the file.
            List<ConnectionType> connections = getAll(targetApplication);

            if(!replace && connections.contains(connection))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EXISTS_ERROR, connection.getName());
            }
            
            // With replace false this removes nothing, because the contains check above already
            // threw on a match; with replace true it drops the first equal entry.
            connections.remove(connection);
            // The stored file gets the encrypted password; the caller's object keeps the plain one.
            encryptPassword(connection);
            connections.add(connection);
            
            try {
                storeConnections(targetApplication, connections);
            } finally {
                // Runs even when the write fails, so the caller's object always gets its plain
                // password back and is not left holding the encrypted text.
                decryptPassword(connection);
            }

        } catch(DataSourceException e){
            // Errors that already carry a specific code, such as a validation failure or a
            // duplicate, pass through unchanged instead of being wrapped in the generic save
            // error.
            throw e;
        }
        catch(Throwable th){
            // Any other failure, such as JAXB marshalling or a catalog write, is wrapped with the
            // save error code and handed to ExceptionUtil.logAndThrow.
            ExceptionUtil.logAndThrow(new DataSourceException(th, DatasourceErrorCodeEnum.DATASOURCE_CONN_SAVE_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"save"});
    }

    /**
     * Looks up one connection by name, ignoring case, in the list of applicationPath, and returns
     * it with its password decrypted.
     */
    public static ConnectionType get(String applicationPath, String connectionName) throws DataSourceException
    {
        ConnectionType connection = null;
        try {
            LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"get", StringUtil.convertToStringArray(new Object[] {connectionName})});
            
            // The check uses isEmpty, so null and "" are rejected here; a name made only of spaces
            // gets through and simply finds no match, because save stores trimmed names.
            if(StringUtils.isEmpty(connectionName)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
            }
            
            List<ConnectionType> connections = getAll(applicationPath);
            
            if(connections == null || connections.isEmpty())
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NOT_EXISTS, connectionName);
            } else {
            	boolean isfound = false;
            	for(ConnectionType conn : connections)
                {
                    // The first case-insensitive match wins; for example, a search for "sales"
                    // finds an entry stored as "Sales".
                    if(connectionName.equalsIgnoreCase(conn.getName()))
                    {
                        isfound = true;
                        connection = conn;
                        break;
                    }
                }
                
                if(!isfound)
                {
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NOT_EXISTS, connectionName);
                }
                // The list is read fresh on each call, so decrypting this object in place does not
                // change what later reads of the file return.
                decryptPassword(connection);
            }
        } catch(DataSourceException e){
            throw e;
        } catch(Throwable th){
            ExceptionUtil.logAndThrow(new DataSourceException(th, DatasourceErrorCodeEnum.DATASOURCE_CONN_GET_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"get"});
        return connection;
    }
    
    /**
     * Reads the list of connections for applicationName: null or empty reads
     * Constants.CONNECTIONS_PATH, anything else reads APPLICATION_PATH + separator +
     * applicationName. Passwords come back exactly as stored, that is, still encrypted. A missing
     * file gives an empty list rather than an error.
     */
    public static List<ConnectionType> getAll(String applicationName) throws DataSourceException
    {
        List<ConnectionType> connections = null;
        try {
            LOGGER.debug("METHOD.ENTERING", new String[] {"getAll"});
            JAXBContext context = null;
            Unmarshaller unMarshaller = null;
            InputStream stream = null;   
            if(applicationName == null || applicationName.isEmpty())
                stream = CatalogHelper.get(Constants.CONNECTIONS_PATH, DS_CONNECTION_XML);
            else
                stream = CatalogHelper.get(Constants.APPLICATION_PATH + Constants.CATALOG_PATH_SEPERATOR + applicationName, DS_CONNECTION_XML);
            if(stream != null){
                // Stays the result only if unmarshalling returns null; otherwise it is replaced by
                // the list held in the parsed ConnectionList.
                connections = new ArrayList<ConnectionType>();
                context = JAXBContext.newInstance(ConnectionList.class);
                unMarshaller = context.createUnmarshaller();
                ConnectionList connList;
                try {
                    connList = (ConnectionList) unMarshaller.unmarshal(stream);
                } finally {
                    // The catalog stream is closed even when unmarshalling throws.
                    stream.close();
                }
                if(connList!=null){
                	LOGGER.debug("DATASOURCE_CONN_FOUND", new Integer[]{connList.getConnections().size()});
                	connections = connList.getConnections();
                }
            } else {
                LOGGER.info("DATASOURCE_CONN_NOT_FOUND");
                connections = new ArrayList<ConnectionType>();
            }
        } catch(Throwable th){
            // This method has no separate rethrow branch, so every failure, including a
            // DataSourceException, is wrapped with the getAll error code.
            ExceptionUtil.logAndThrow(new DataSourceException(th, DatasourceErrorCodeEnum.DATASOURCE_CONN_GETALL_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"getAll"});
        return connections;
    }

    /**
     * Checks that a connection works, without saving it: it returns normally on success and throws
     * DataSourceException otherwise. The branch is chosen by getType(), and each branch casts to
     * the matching class, so the type value and the object's class must agree.
     */
    public static void testConnection(ConnectionType connection) throws DataSourceException
    {
    	LOGGER.debug("METHOD.ENTERING", new String[] {"testConnection"});
    	
    	//Add URL to the properties
        if((connection instanceof DBConnectionType)&&(((DBConnectionType)connection).getDbDriver()!=null)){
        	// Same URL building as in save, so a connection can be tested before it is stored.
        	setConnectionURL((DBConnectionType)connection);
        }
        
    	validateConnection(connection);
    	
    	if(ConnectionTypes.DB == connection.getType()) {
    		Connection conn = null;
    		try {
    			// A DB connection is only opened to prove it works and is closed again in the
    			// finally block.
    			conn = DSDBConnectionHelper.getConnection((DBConnectionType)connection);
    		} catch (Exception e) {
    			// When the exception has a cause, only the cause's message is kept, so the caller
    			// sees the driver's own text rather than the wrapper's.
    			if(e.getCause() != null){
    				throw new DataSourceException(e.getCause().getMessage());
    			} else {
    				throw new DataSourceException(e);
    			}
        	} finally {
        		// If close throws, that new exception replaces any exception already thrown from
        		// the try block, as Java finally semantics dictate.
        		if(conn!=null) {
        			try {
        				conn.close();
        			} catch (SQLException e) {
        				throw new DataSourceException(e);
        			}
        		}
        	}
    	} else if(ConnectionTypes.FILE == connection.getType()) {
	        try
	        {
	            FileConnectionType fileConnection = (FileConnectionType)connection;
	            // A file connection counts as working if its path exists in the catalog; the file
	            // itself is not opened.
	            if(!CatalogFileUtil.exists(fileConnection.getPath()))
	            {
	                throw new EssCatalogException("PATH.NOTEXIST", new String[] {fileConnection.getPath()});
	            }
	            
	        } catch (EssCatalogException e){
	            throw new DataSourceException(e);
	        }
    	} else if (ConnectionTypes.ESSBASE == connection.getType()) {
    		EssbaseConnectionType essbaseConnection = (EssbaseConnectionType) connection;
    		IEssbase ess = null;
    		IEssOlapServer server = null;
    		try {
				// Creates the Essbase API home with a fixed API version string.
				ess = IEssbase.Home.create("12.2.1.1");
				// Without a URL the sign-on uses the "Embedded" provider and the server is
				// addressed as host:port; for example, host "ess01" and port 9000 give
				// "ess01:9000".
				if(StringUtils.isEmpty(essbaseConnection.getUrl())) {
					server = ess.signOn(essbaseConnection.getUser(), essbaseConnection.getPassword()
							, false, null, "Embedded").getOlapServer(essbaseConnection.getHost()+":"+essbaseConnection.getPort() );
				} else {
					// With a URL, the provider path is derived from it through toJAPIPath, and the
					// URL itself is used as the server name.
					server = ess.signOn(essbaseConnection.getUser(), essbaseConnection.getPassword()
							, false, null, EssbaseDataSourceHelper.toJAPIPath(essbaseConnection.getUrl())).getOlapServer(essbaseConnection.getUrl());
				}
				// Connecting is the actual test: it needs valid credentials and a server that can
				// be reached.
				server.connect();
			} catch (EssException e) {
				throw new DataSourceException(e);
			} finally {
				// Cleanup runs in a fixed order, disconnecting the server and then signing off the
				// session, and each step runs only if that state is actually active. A failure in
				// either step throws and replaces any earlier exception.
				try {
					if(server != null && server.isConnected()){
						server.disconnect();
					}
				} catch (EssException e) {
					throw new DataSourceException(e);
				}
				
				try {
					if(ess != null && ess.isSignedOn()){
						ess.signOff();
					}
				} catch (EssException e) {
					throw new DataSourceException(e);
				}
			}
	        
    	} else if (ConnectionTypes.BI == connection.getType()) {
    		Connection conn = null;
    		try {
    			// BI is handled like DB, except that the whole exception is wrapped instead of
    			// only its cause's message.
    			conn = DSDBConnectionHelper.getConnection((BIConnectionType)connection);
    		} catch (Exception e) {
    			throw new DataSourceException(e);
    		} finally {
    			if(conn!=null) {
    				try {
    					conn.close();
    				} catch (SQLException e) {
    					throw new DataSourceException(e);
    				}
    			}
    		}
    	} else {
    		// Any other type value is reported with the test error code and the type's name.
    		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_TEST_ERROR, connection.getType().toString());
    	}

        LOGGER.debug("METHOD.EXITING", new String[] {"testConnection"});
    }
    
    /**
     * Removes a named connection from the list of applicationPath. The removal is refused while
     * any data source still refers to the connection, and the file is rewritten only when an entry
     * was actually removed.
     */
    public static void delete(String applicationPath, String name) throws DataSourceException
    {
        LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"delete", StringUtil.convertToStringArray(new Object[] {name})});
        try {
            if(StringUtils.isEmpty(name))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
            }
            // The reference check runs first, so a connection that is still in use is never
            // removed from the file.
            if(!(isConnectionAssociatedWithDatasource(applicationPath, name))) {
            	List<ConnectionType> connections = getAll(applicationPath);
            	if(connections == null || connections.isEmpty()){
            		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NOT_EXISTS, name);
            	}
            	// A probe holding only the name is used for removal, so the removal relies on
            	// ConnectionType equality matching an entry by this name.
            	ConnectionType conn = new ConnectionType();
            	conn.setName(name);
            	// remove returns false when no entry matched, and that case is reported as a
            	// missing connection.
            	if (connections.remove(conn)) {
            		storeConnections(applicationPath, connections);
            	} else {
            		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NOT_EXISTS, name);
            	}
            } else {
            	throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_DELETE_FAIL_DS_EXISTS, name);
            }
        } catch(DataSourceException e){
            throw e;
        }
        catch(Throwable th){
            ExceptionUtil.logAndThrow(new DataSourceException(th, DatasourceErrorCodeEnum.DATASOURCE_CONN_DELETE_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"delete"});
    }

    /**
     * Tells whether any data source refers to the connection. Application data sources refer to an
     * application connection as app.name; for example, app "Sample" and name "Oracle" give
     * "Sample.Oracle", compared without regard to case. For a global connection, the global data
     * sources and then those of every application on the server are checked for the bare name.
     */
    private static boolean isConnectionAssociatedWithDatasource(String appPath, String name) throws DataSourceException {    	
		try {
			List<DataSourceType> dataSourceTypes = null;
			if(StringUtils.isNotEmpty(appPath)){
				dataSourceTypes = DataSourceManager.getAll(appPath);
				for(DataSourceType ds : dataSourceTypes){
					if((appPath+"."+name).equalsIgnoreCase(ds.getConnection())) {
						return true;
					}	
				}
			} else {
				dataSourceTypes = DataSourceManager.getAll(null);
				for(DataSourceType ds : dataSourceTypes){
					if(name.equalsIgnoreCase(ds.getConnection())) {
						return true;
					}	
				}
				// Needs a current session with an Essbase connection, and it loads the data
				// sources of each application on that server one by one until a reference is
				// found.
				IEssIterator iterApps = Session.getSession().getEssbaseConnection().getServer().getApplications();
				for (int i = 0; i < iterApps.getCount(); i++) {
					dataSourceTypes = DataSourceManager.getAll(((IEssOlapApplication)iterApps.getAt(i)).getName());
					for(DataSourceType ds : dataSourceTypes){
						if(name.equalsIgnoreCase(ds.getConnection())){
							return true;
						}
					}
				}
			}
		} catch (EssException | PlatformSecurityException e) {
			// Essbase and security errors are wrapped; delete passes a DataSourceException through
			// unchanged.
			throw new DataSourceException(e);
		}
		return false;
	}

	/**
	 * Writes the full list as formatted XML, encoded as UTF-8, replacing the whole connections.xml
	 * file. The folder is chosen the same way as in getAll, so null and empty both mean the global
	 * file.
	 */
	private static void storeConnections(String appPath, List<ConnectionType> connections) throws Exception
    {
        JAXBContext contextObj = JAXBContext.newInstance(ConnectionList.class);
        Marshaller marshaller = contextObj.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter sw = new StringWriter();
        marshaller.marshal(new ConnectionList(connections), sw);
        if(appPath==null || appPath.isEmpty()) {
        	CatalogHelper.save(Constants.CONNECTIONS_PATH, FileType.XML, DS_CONNECTION_XML, new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8)));
        } else {
        	CatalogHelper.save(Constants.APPLICATION_PATH + Constants.CATALOG_PATH_SEPERATOR + appPath, FileType.XML, DS_CONNECTION_XML, new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8)));
        }
    }
    
    /**
     * The checks run in a fixed order: null object, blank name, missing type, then the rules for
     * the concrete class. The first rule that fails throws its own error code. Connections of
     * other classes are only checked for name and type.
     */
    private static void validateConnection(ConnectionType connection) throws DataSourceException
    {
        if(connection == null)
        {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NULL_OBJECT_ERROR);
        } else if(StringUtils.isBlank(connection.getName())){
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
        } else if(connection.getType() == null){
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_INVALID_TYPE);
        } else if(connection instanceof FileConnectionType){
            FileConnectionType fileConnection = (FileConnectionType)connection;
            if(StringUtils.isEmpty(fileConnection.getPath()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PATH);
            }
        } else if(connection instanceof DBConnectionType){
            DBConnectionType dbConnection = (DBConnectionType)connection;
            // A driver-based connection must already carry a dbURL, which was either supplied by
            // the caller or built by setConnectionURL; host, port and SID or service are checked
            // only when no driver is set.
            if(dbConnection.getDbDriver()!=null && dbConnection.getDbURL() == null){
            	throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_URL_FOR_DRIVER);
            } else if(dbConnection.getDbDriver()==null) {
	            if(StringUtils.isEmpty(dbConnection.getHost()))
	            {
	                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_HOST_ERROR);
	            }
	            // Only a null or negative port is rejected, so port 0 passes.
	            if((dbConnection.getPort() == null || (dbConnection.getPort() != null && dbConnection.getPort() < 0)))
	            {
	                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PORT_ERROR);
	            }
	            if(StringUtils.isEmpty(dbConnection.getSid()) && StringUtils.isEmpty(dbConnection.getService()))
	            {
	                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_SIDSERVICE_ERROR);
	            }
            } 
            // User and password are required for every DB connection, whether it uses a driver or
            // not.
            if(StringUtils.isEmpty(dbConnection.getUser()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_USER_ERROR);
            }
            if(StringUtils.isEmpty(dbConnection.getPassword()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PASSWORD_ERROR);
            }
        } else if(connection instanceof BIConnectionType){
            BIConnectionType biConnection = (BIConnectionType)connection;
            if(StringUtils.isEmpty(biConnection.getHost()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_HOST_ERROR);
            }
            if((biConnection.getPort() == null || (biConnection.getPort() != null && biConnection.getPort() < 0)))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PORT_ERROR);
            }
            if(StringUtils.isEmpty(biConnection.getUser()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_USER_ERROR);
            }
            if(StringUtils.isEmpty(biConnection.getPassword()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PASSWORD_ERROR);
            }
        } else if(connection instanceof EssbaseConnectionType){
        	EssbaseConnectionType essbaseConnection = (EssbaseConnectionType) connection;
            // When URL, host and port are all missing, a dedicated error is raised; when a URL is
            // given, host and port are not checked at all.
            if(StringUtils.isEmpty(essbaseConnection.getUrl())
            		&& StringUtils.isEmpty(essbaseConnection.getHost())
            		&& essbaseConnection.getPort() == null)
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_ESSBASE_PARAM_ERROR);
            }
            if(StringUtils.isEmpty(essbaseConnection.getUrl()))  {
            
            	if(StringUtils.isEmpty(essbaseConnection.getHost()))
                {
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_HOST_ERROR);
                }
            	if((essbaseConnection.getPort() == null || (essbaseConnection.getPort() != null && essbaseConnection.getPort() < 0)))
                {
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PORT_ERROR);
                }
            }
            
            if(StringUtils.isEmpty(essbaseConnection.getUser()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_USER_ERROR);
            }
            if(StringUtils.isEmpty(essbaseConnection.getPassword()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PASSWORD_ERROR);
            }
        }
    }

    /**
     * Replaces the password in place with its encrypted, encoded form, for DB, BI and Essbase
     * connections only; file connections and empty passwords are left untouched. Each call
     * encrypts whatever is there, so callers must pair it with exactly one decryptPassword. The
     * string is turned into bytes with the platform default charset.
     */
    private static void encryptPassword(ConnectionType connection)
    {
        if(connection != null){
        	if(connection instanceof DBConnectionType){
        		DBConnectionType dbConnection = (DBConnectionType)connection;
        		if(!StringUtils.isEmpty(dbConnection.getPassword())) {
        			dbConnection.setPassword(SecurityUtils.encryptAndEncode(dbConnection.getPassword().getBytes()));
        		}
        	} else if(connection instanceof BIConnectionType){
        		BIConnectionType biConnection = (BIConnectionType)connection;
        		if(!StringUtils.isEmpty(biConnection.getPassword())) {
        			biConnection.setPassword(SecurityUtils.encryptAndEncode(biConnection.getPassword().getBytes()));
        		}
        	} else if(connection instanceof EssbaseConnectionType){
        		EssbaseConnectionType essbaseConnection = (EssbaseConnectionType) connection;
        		if(!StringUtils.isEmpty(essbaseConnection.getPassword())) {
        			essbaseConnection.setPassword(SecurityUtils.encryptAndEncode(essbaseConnection.getPassword().getBytes()));
        		}
        	}
        }
    }

    /**
     * Reverses encryptPassword in place for the same three classes, rebuilding the string from the
     * decrypted bytes with the platform default charset. If it is applied to a password that was
     * never encrypted, decoding that text will fail or give wrong output.
     */
    private static void decryptPassword(ConnectionType connection)
    {
        if(connection != null){
        	if(connection instanceof DBConnectionType){
        		DBConnectionType dbConnection = (DBConnectionType)connection;
        		if(!StringUtils.isEmpty(dbConnection.getPassword())) {
        			dbConnection.setPassword(new String(SecurityUtils.decodeAndDecrypt(dbConnection.getPassword())));
        		}
        	} else if(connection instanceof BIConnectionType){
        		BIConnectionType biConnection = (BIConnectionType)connection;
        		if(!StringUtils.isEmpty(biConnection.getPassword())) {
        			biConnection.setPassword(new String(SecurityUtils.decodeAndDecrypt(biConnection.getPassword())));
        		}
        	} else if(connection instanceof EssbaseConnectionType){
        		EssbaseConnectionType essbaseConnection = (EssbaseConnectionType) connection;
        		if(!StringUtils.isEmpty(essbaseConnection.getPassword())) {
        			essbaseConnection.setPassword(new String(SecurityUtils.decodeAndDecrypt(essbaseConnection.getPassword())));
        		}
        	}
        }
    }
	
	/**
	 * Returns the sheet names of the file behind a file connection, found by name through get. It
	 * returns null when the connection is of another type, and throws when the name is null; an
	 * empty name is rejected inside get.
	 */
	public static List<String> getSheets(String path, String connectionName) throws DataSourceException {
		if(connectionName != null) {
			ConnectionType connectionType = DataSourceConnectionManager.get(path, connectionName);
			if(connectionType instanceof FileConnectionType) {				
				return DataSourceUtil.getSheets(((FileConnectionType)connectionType).getPath());
			}
		} else {
			throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
		}
		return null;
	}
    
    public static List<String> getApplications(ConnectionType connection) throws EssException{
        List<String> apps = new ArrayList<String>();
        // The instanceof test already excludes null; a null or non-Essbase connection yields an
        // empty list, not an error.
        if(connection != null && connection instanceof EssbaseConnectionType ) {
			apps = EssbaseDataSourceHelper.getApplications((EssbaseConnectionType) connection);
        }
        return apps;
    }
    
    public static List<String> getCubes(ConnectionType connection, String app) throws EssException{
    	List<String> cubes = new ArrayList<String>();
    	// The same rule applies as in getApplications: only Essbase connections are asked for the
    	// cubes of app, and any other connection yields an empty list.
    	if(connection != null && connection instanceof EssbaseConnectionType ) {
    		cubes = EssbaseDataSourceHelper.getCubes((EssbaseConnectionType) connection, app);
    	}
		return cubes;
	}
    
    /**
     * Constructs the connection URL from the connection driver, host, port and service name,
     * and sets the connection url to connection object.
     */
    private static void setConnectionURL(DBConnectionType connection) throws DataSourceException{
    	String connURL = null;
    	String urlTemplate = null;
    	// Maps the driver to a known connection type that carries URL templates; an unknown driver
    	// maps to null.
    	JdbcConnectionTypes jdbcConnectionType = JdbcConnectionTypes.getConnectionTypeFromDriver(connection.getDbDriver());
    	if (jdbcConnectionType == null) {
    		// A generic JDBC driver has no template: its given dbURL is kept.
    		return;
    	}
    	// Host and port are checked here because the template needs them, and this runs before
    	// validateConnection.
    	if(StringUtils.isEmpty(connection.getHost())){
    		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_HOST_ERROR);
    	}
    	// Null or negative ports are rejected, the same rule validateConnection applies.
    	if(connection.getPort()==null || connection.getPort()<0  ){
    		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PORT_ERROR);
    	}
    	
    	// A non-empty service selects the template that includes a database part; otherwise the
    	// plain host and port template is used.
    	if(!StringUtils.isEmpty(connection.getService())){
    		urlTemplate = jdbcConnectionType.getUrl_with_database();
    	} else{
    		urlTemplate = jdbcConnectionType.getUrl();
    	}
    	   		
		if(!StringUtils.isEmpty(urlTemplate)){
			if(!StringUtils.isEmpty(connection.getService())){			
				// Each placeholder is replaced wherever it appears; for example, host db1, port
				// 1521 and service orcl turn "$HOST_NAME:$PORT/$SERVICE_NAME" into
				// "db1:1521/orcl".
				connURL = urlTemplate.replace("$HOST_NAME", connection.getHost()).
					      replace("$PORT", connection.getPort()+"").
					      replace("$SERVICE_NAME", connection.getService());
            }
			else {
				connURL = urlTemplate.replace("$HOST_NAME", connection.getHost()).
						  replace("$PORT", connection.getPort()+"");
			}
		}
		// If the chosen template is empty, no URL is built and the dbURL given by the caller is
		// kept; validateConnection then rejects the connection if that dbURL is null.
		if(connURL!=null){
			connection.setDbURL(connURL);
		}
    	   	
    }
}
