/*
 * Opens JDBC connections for relational and BI connection descriptors. For a relational descriptor
 * it tries a JNDI data source name first, then an explicit JDBC URL, then a thin URL built from
 * host, port and either SID or service. For a BI descriptor it builds a URL from host and port.
 * Any exception raised inside either method, including the helper's own DataSourceExceptions, is
 * wrapped in a new DataSourceException.
 */
package oracle.essbase.ds.helper;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.essbase.ds.connection.BIConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.constants.ConnectionConstants;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.lang.StringUtils;

public class DSDBConnectionHelper {

	private static CommonLogger LOGGER = CommonLogger
			.createLogger(DSDBConnectionHelper.class);

	private DSDBConnectionHelper() {
	}

	public static Connection getConnection(DBConnectionType connectionData)
			throws DataSourceException {

		LOGGER.debug("METHOD.ENTERING", new String[] { "getConnection" });

		try {
			if (connectionData == null) {
				throw new DataSourceException(
						DatasourceErrorCodeEnum.DATASOURCE_CONN_NULL_OBJECT_ERROR);
			}

			String host = connectionData.getHost();
			Integer port = connectionData.getPort();
			String username = connectionData.getUser();
			String password = connectionData.getPassword();
			String sid = connectionData.getSid();
			String service = connectionData.getService();
			String jdbcUrl = connectionData.getDbURL();
			String jdbcDriver = connectionData.getDbDriver();
			String dataSourceName = connectionData.getDatasource();

			LOGGER.debug("DATASOURCE_DB_CONN_INFO", new Object[] { host, port,
					username, sid, jdbcUrl, dataSourceName, jdbcDriver,
					service });

			// A non-empty JNDI name takes precedence over every other field, and the pooled
			// connection is returned without loading a driver or setting properties.
			if (StringUtils.isNotEmpty(dataSourceName)) {

				LOGGER.info("DATASOURCE_DB_CONN_DATASOURCE",
						new Object[] { dataSourceName });
				InitialContext cxt = new InitialContext();
				DataSource ds = (DataSource) cxt.lookup(dataSourceName);
				return ds.getConnection();
			} else {

				// Example: with host "h", port 1521, an empty SID and service "svc", the URL
				// becomes "jdbc:oracle:thin:@h:1521/svc". With SID "orcl" it becomes
				// "jdbc:oracle:thin:@h:1521:orcl". This branch is taken only when no driver class
				// is named.
				String dbURL = null;

				if (StringUtils.isNotEmpty(jdbcUrl)) {

					dbURL = jdbcUrl;

				} else if (StringUtils.isEmpty(jdbcDriver)
						&& StringUtils.isNotEmpty(username)
						&& StringUtils.isNotEmpty(password)
						&& StringUtils.isNotEmpty(host) && port != null
						&& (StringUtils.isNotEmpty(sid) || StringUtils
								.isNotEmpty(service))) {

					/*
					 * Form the thin JDBC URL from host and port plus either
					 * the sid ("host:port:sid") or the service name
					 * ("host:port/service")
					 */
					dbURL = "jdbc:oracle:thin:@" + host + ":" + port
							+ (StringUtils.isNotEmpty(sid) ? ":" + sid
									: "/" + service);
					LOGGER.info("DATASOURCE_DB_CONN_URL", new Object[] { dbURL });
				} else {
					throw new DataSourceException(
							DatasourceErrorCodeEnum.DATASOURCE_DB_CONN_ERROR);
				}

				// When no driver is named, the Oracle driver class is loaded; with an explicit
				// URL, a named driver is loaded instead.
				loadDriver(jdbcDriver);

				Properties info = new Properties();
				info.put("user", username);
				info.put("password", password);
				// Requests network compression from the driver for this connection.
				info.put("oracle.net.networkCompression", "on");

				Connection conn1 = DriverManager.getConnection(dbURL, info);

				// Skipped when the system property esscs.standalone.cli is "true". Otherwise the
				// extension class is found by reflection, so it need not be on the classpath. If
				// the connection is an instance of it, the class's unlock method is called with a
				// fixed key. Any failure here is printed and ignored, and the connection is still
				// returned.
				if (!(Boolean.parseBoolean(System
						.getProperty("esscs.standalone.cli", "false")))) {

					try {
						Class<?> cls = Class
								.forName("com.ddtek.jdbc.extensions.ExtEmbeddedConnection");
						if (cls.isInstance(conn1)) {

							Method unlock = cls.getMethod("unlock",
									new Class[] { String.class });
							unlock.invoke(cls.cast(conn1),
									new Object[] { "<DRIVER_UNLOCK_KEY>" });
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return conn1;

			}
		} catch (Exception e) {
			// The new exception carries no error code of its own; any coded DataSourceException
			// thrown above becomes its cause.
			throw new DataSourceException(e);
		}
	}

	public static Connection getConnection(BIConnectionType connectionData)
			throws DataSourceException {

		LOGGER.debug("METHOD.ENTERING", new String[] { "getConnection BI" });

		try {
			if (connectionData == null) {
				throw new DataSourceException(
						DatasourceErrorCodeEnum.DATASOURCE_CONN_NULL_OBJECT_ERROR);
			}

			String host = connectionData.getHost();
			Integer port = connectionData.getPort();
			String username = connectionData.getUser();
			String password = connectionData.getPassword();
			LOGGER.info("DATASOURCE_BI_CONN_INFO", new Object[] { host, port,
					username });

			Connection connection = null;

			// All four of user, password, host and port are required; otherwise
			// DATASOURCE_DB_CONN_ERROR is raised, and then wrapped by the catch below.
			if (StringUtils.isNotEmpty(username)
					&& StringUtils.isNotEmpty(password)
					&& StringUtils.isNotEmpty(host) && port != null) {

				/*
				 * Form the BI JDBC URL from host and port:
				 * "jdbc:oraclebi://host:port/"
				 */
				String url = "jdbc:oraclebi://" + host + ":" + port + "/";
				LOGGER.info("DATASOURCE_DB_CONN_URL", new Object[] { url });
				Class.forName(ConnectionConstants.ORACLE_BI_JDBC_DRIVER_CLASS);
				connection = DriverManager.getConnection(url, username, password);

			} else {
				throw new DataSourceException(
						DatasourceErrorCodeEnum.DATASOURCE_DB_CONN_ERROR);
			}

			return connection;

		} catch (Exception e) {
			throw new DataSourceException(e);
		}
	}

	/**
	 * A null or empty name falls back to the Oracle driver class. ClassNotFoundException
	 * propagates to the caller's catch, which wraps it.
	 */
	private static void loadDriver(String jdbcDriver)
			throws DataSourceException, ClassNotFoundException {

		if (jdbcDriver != null && !jdbcDriver.isEmpty()) {
			Class.forName(jdbcDriver);
		} else {
			Class.forName(ConnectionConstants.ORACLE_DRIVER_CLASS);
		}
	}
}
