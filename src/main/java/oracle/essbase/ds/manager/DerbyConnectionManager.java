/*
 * Opens connections from the DataSource that DerbyDataSource supplies and closes them, turning a
 * JNDI NamingException from that lookup into an SQLException so callers handle one exception type.
 */
package oracle.essbase.ds.manager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.NamingException;

import oracle.essbase.ds.helper.DerbyDataSource;

/**
 * Hands out connections to the embedded Derby database that holds the data-source views.
 */
public class DerbyConnectionManager {

    private DerbyConnectionManager() {
    }

    public static Connection get() throws SQLException {
        try {
            return DerbyDataSource.getDataSource().getConnection();
        } catch (NamingException e) {
            // The NamingException is kept as the cause.
            throw new SQLException(e);
        }
    }

    public static void close(Connection conn) throws SQLException {
        // Null is accepted so a caller can close in a finally block even when get failed.
        if (conn != null) {
            conn.close();
        }
    }
}
