/*
 * Stand-in for the BI server's JDBC driver: jdbc:oraclebi://host:port/ is handed on to the
 * PostgreSQL driver at that host and port, the database being the user's own.
 */
package oracle.bi.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class AnaJdbcDriver implements Driver {

    private static final String PREFIX = "jdbc:oraclebi://";

    static {
        try {
            DriverManager.registerDriver(new AnaJdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String hostPort = url.substring(PREFIX.length()).replaceAll("/.*$", "");
        return DriverManager.getConnection("jdbc:postgresql://" + hostPort + "/" + info.getProperty("user"), info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
