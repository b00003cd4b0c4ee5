/*
 * Loads a list of values into a one-column global temporary table, and later truncates and drops
 * such tables. createTempTableWithValues builds the table on a per-thread connection, then
 * insertValues batch-inserts the values and commits. The ON COMMIT PRESERVE ROWS clause keeps
 * those rows after the commit, for the rest of that connection's session. dropTempTables works on
 * a fresh connection of its own, truncating and then dropping each named table. The class also
 * holds a per-thread restriction string that its own methods never read.
 */
package oracle.essbase.ds.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.platform.util.CommonLogger;
import oracle.essbase.platform.util.ExceptionUtil;

public class QueryOptimizer {
    private static CommonLogger LOGGER = CommonLogger.createLogger(QueryOptimizer.class);
    /**
     * Because the insert counter starts at 1 and the batch is flushed when it reaches this limit,
     * each full batch sends 999 rows, not 1000.
     */
    private static final int BATCH_LIMIT = 1000;

    private static final String CREATE_TEMP_TABLE_QUERY = "CREATE GLOBAL TEMPORARY TABLE ";
    private static final String CREATE_TEMP_TABLE_QUERY_COMMIT = "ON COMMIT PRESERVE ROWS ";
    private static final String INSERT_VALUES_QUERY = "INSERT INTO ";
    private static final String INSERT_VALUES = " VALUES ( ? )";
    private static final String DROP_QUERY = "DROP TABLE ";
    private static final String TRUNCATE_QUERY = "TRUNCATE TABLE ";


    /**
     * Connection kept per thread so repeated table creations on one thread share a session. Global
     * temporary table rows are private to a session, so work that reads them must use this
     * connection. Nothing in this class closes or clears it.
     */
    private static ThreadLocal<Connection> sqlConnThreadLocal = new ThreadLocal<Connection>();
    private static ThreadLocal<String>  restrictionThreadLocal = new ThreadLocal<String>();

    public static String getRestriction() {
        return restrictionThreadLocal.get();
    }

    public static void setRestriction(String restriction) {
        restrictionThreadLocal.set(restriction);
    }

    public static Connection getSqlConnThreadLocal() {
        return sqlConnThreadLocal.get();
    }

    public static void setSqlConnThreadLocal(Connection conn) {
        sqlConnThreadLocal.set(conn);
    }



    public static void createTempTableWithValues(String tempTableName, List<String> values, ConnectionType connectionType, String colName, ColumnTypeType columnType ) throws DataSourceException{
        Connection conn = null;
        Statement stmt = null;
        try{
            // The first call on a thread opens the connection and stores it; later calls on that
            // thread reuse it.
            if (getSqlConnThreadLocal() == null) {
                LOGGER.debug("new Connection created");
                conn = DSDBConnectionHelper.getConnection((DBConnectionType)connectionType);
                setSqlConnThreadLocal(conn);
            } else {
                LOGGER.debug("Connection obtained from thread local");
                conn = getSqlConnThreadLocal();
            }
            // For a DOUBLE column and table name T this yields "CREATE GLOBAL TEMPORARY TABLE T (
            // id Number) ON COMMIT PRESERVE ROWS ". The table name is joined into the SQL text as
            // given.
            String query = CREATE_TEMP_TABLE_QUERY + tempTableName + " ( id " + getDataType(columnType) + ") " + CREATE_TEMP_TABLE_QUERY_COMMIT;
            stmt = conn.createStatement();
            stmt.execute(query);
            insertValues(conn, tempTableName, values, columnType, colName);
            LOGGER.info(LOGGER.getFormattedMessage("CREATE_TEMP_TABLE", new String[] {tempTableName}));

        }
        catch(SQLException se) {
            // A failure in either the CREATE or the insert leaves the thread-local connection
            // stored and open.
            throw new DataSourceException(se);
        }
        finally { // close statement
            if ( stmt != null) {
                try{
                    stmt.close();
                }
                catch(SQLException e) {
                    LOGGER.error(e);
                }
            }
        }
    }

    private static void insertValues(Connection conn, String tableName, List<String> values, ColumnTypeType columnType, String colName ) throws SQLException, DataSourceException{
        // Auto-commit is switched off and stays off on the connection after this method returns.
        conn.setAutoCommit(false);
        long startTime = System.currentTimeMillis();
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(INSERT_VALUES_QUERY + tableName + INSERT_VALUES);
            int batchSize = 1;
            int recordCount = 0;
            for(String val: values){
                // Trace: after 999 rows have been added, batchSize is 1000, so the next value
                // first flushes those 999 and resets the counter.
                if(batchSize == BATCH_LIMIT){
                    pstmt.executeBatch();
                    batchSize = 1;
                }
                if (columnType == ColumnTypeType.DOUBLE){
                    try {
                        // A value that is not numeric stops the load with a mapping error that
                        // names the column. Batches already executed are left uncommitted.
                        pstmt.setDouble(1, Double.valueOf(val));
                    } catch (NumberFormatException ne) {
                        throw new DataSourceException(LOGGER.getFormattedMessage("DRILLTHROOUGH_INVALID_COL_MAPPING", new String[] {colName}));
                    }
                } else {
                    pstmt.setString(1, val);
                }

                pstmt.addBatch();
                batchSize++;
                recordCount++;
            }
            // Sends whatever is left of the last partial batch. An empty list reaches here with
            // nothing added.
            pstmt.executeBatch();
            long endTime = System.currentTimeMillis();
            // Elapsed time is split into whole seconds and a millisecond remainder, so 2345 ms
            // logs as 2 secs 345 millis.
            LOGGER.debug("Inserted " + recordCount + " in temp table " + tableName + " in : " + (endTime - startTime)/1000 + " secs " + (endTime - startTime)%1000 + " millis");
            // The commit makes the inserted rows final, and the PRESERVE ROWS clause keeps them in
            // the session.
            conn.commit();
        } finally {
            if ( pstmt != null) {
                try{
                    pstmt.close();
                }
                catch(SQLException e) {
                    LOGGER.error(e);
                }
            }
        }

    }
    
    private static String getDataType(ColumnTypeType type) {
        // DOUBLE columns get a numeric id column. Every other type is stored as text of at most
        // 1024 characters.
        return (type == ColumnTypeType.DOUBLE) ? "Number" : "Varchar2(1024)";
    }

    public static void dropTempTables(Set<String> tempTables, ConnectionType connectionType) throws DataSourceException{
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try{
            // This connection is opened here and closed in the finally block. It is separate from
            // the thread-local one.
            conn = DSDBConnectionHelper.getConnection((DBConnectionType)connectionType);
            // Each table is truncated before it is dropped. The first failure ends the loop, so
            // later tables in the set are left in place.
            for (String tname: tempTables) {
                truncateTable(conn, tname);
                dropTable(conn, tname);
            }
            long endTime = System.currentTimeMillis();
            LOGGER.debug("Dropped temp tables: " + (endTime - startTime)/1000 + " secs " + (endTime - startTime)%1000 + " millis");
        } finally {
            if (conn != null) {
                try{
                    conn.close();
                } catch (SQLException e) {
                    ExceptionUtil.logAndThrow(new DataSourceException(e));
                }
            }
        }

    }

    private static void dropTable(Connection conn, String tableName) throws DataSourceException{
        Statement stmt = null;
        try {
            String query = DROP_QUERY + tableName ;
            stmt = conn.createStatement();
            stmt.execute(query);
        }
        catch (SQLException e) {
            throw new DataSourceException(e);
        }
        finally { // close statement
            if ( stmt != null) {
                try{
                    stmt.close();
                }
                catch(SQLException e) {
                    LOGGER.error(e);
                }
            }
        }
    }

    private static void truncateTable(Connection conn, String tableName) throws DataSourceException {
        Statement stmt = null;
        try{
            String query = TRUNCATE_QUERY +  tableName;
            stmt = conn.createStatement();
            stmt.execute(query);
        }
        catch (SQLException e) {
            throw new DataSourceException(e);
        }
        finally { // close statement
            if ( stmt != null) {
                try{
                    stmt.close();
                }
                catch(SQLException e) {
                    LOGGER.error(e);
                }
            }
        }
    }



}
