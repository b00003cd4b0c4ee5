/*
 * Runs a data source's SQL query over a JDBC connection and exposes its rows through DSResultSet,
 * translating each requested column position into the matching column of the query result. The
 * constructor stores the data source, connection, requested column names and optional restriction,
 * then calls initialize. initialize gets a connection, wraps the query in an outer filter when a
 * restriction applies, binds parameters, executes the query and builds col2vti. Callers then step
 * with next, read with the typed getters, which all go through col2vti, and finish with close,
 * which releases the statement, result set and connection.
 */
package oracle.essbase.ds.resultset;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.connection.BIConnectionType;
import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.datasource.BIDataSourceType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.DBDataSourceType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DSDBConnectionHelper;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.helper.QueryOptimizer;
import oracle.essbase.ds.helper.RuntimeParamsHelper;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.lang.StringUtils;

/**
 * Gets the resultset for the derived VTI and does the column translation.
 */
public class DBResultSet implements DSResultSet{

    private static CommonLogger LOGGER = CommonLogger.createLogger(DBResultSet.class);

    private DataSourceType dataSource;
    private ConnectionType connection;
    /**
     * Column names requested by the caller; position i in this array is the col argument the
     * getters take.
     */
    private String []VTIColumns;
    /**
     * For each requested position, the 1-based JDBC column to read, or -1 when the requested name
     * was null.
     */
    private int []col2vti;
    private ResultSet rs;
    private PreparedStatement statement;
    /**
     * Connection the query runs on; close closes it whichever way initialize obtained it.
     */
    private Connection dbConn;
    /**
     * Filter expression placed after WHERE; when null, the QueryOptimizer restriction is used if
     * it is not empty.
     */
    private String restriction;
    /**
     * Rows per fetch when the derby.oracle.datasource.fetchsize system property is unset or empty.
     */
    private static final int FETCH_SIZE = 1000;

    /**
     * Together with the next constant this wraps the query as a subquery, e.g. SELECT a FROM t
     * with restriction a > 5 becomes SELECT * FROM (SELECT a FROM t) WHERE a > 5.
     */
    private static final String RESTRICTION_WRAPPER_SELECT_QUERY = "SELECT * FROM (";
    private static final String RESTRICTION_WRAPPER_SELECT_QUERY_WHERE=") WHERE ";

    public DBResultSet( DataSourceType dataSource, ConnectionType connection, String []VTIColumns, String restriction) throws DataSourceException
    {
        this.dataSource=dataSource;
        this.VTIColumns=VTIColumns;
        this.connection=connection;
        this.restriction=restriction;
        // Work happens eagerly: once the constructor returns, the query has been executed and the
        // column map built, or the constructor has thrown.
        initialize();
    }

    public void initialize() throws DataSourceException
    {
        try
        {
            // These checks run inside the try, so the catch below still calls close, which skips
            // fields that are still null.
            if(connection == null)
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_GET_ERROR, new Object[] {dataSource.getName()});
            if(dataSource instanceof DBDataSourceType && StringUtils.isEmpty(((DBDataSourceType) dataSource).getQuery()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
            } else if(dataSource instanceof BIDataSourceType && StringUtils.isEmpty(((BIDataSourceType) dataSource).getQuery()))
            {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
            }
            // BI connections come straight from the helper; DB connections first reuse the one
            // QueryOptimizer holds for the current thread and only fall back to the helper when it
            // has none.
            if(connection instanceof BIConnectionType)
            {
               dbConn = DSDBConnectionHelper.getConnection((BIConnectionType) connection);
            }
            else if(connection instanceof DBConnectionType)
            {
                dbConn = QueryOptimizer.getSqlConnThreadLocal();
                if(dbConn == null)
                {
                    dbConn = DSDBConnectionHelper.getConnection((DBConnectionType) connection);
                }
            }
            // Also reached when the connection is neither a BI nor a DB connection type, since
            // dbConn is then never assigned.
            if(dbConn == null)
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_FOUND_NULL_DBCONN, new Object[] {connection.getName()});
            String query = null;
            List<QueryParamsInfo> queryParams = null;
            if(dataSource instanceof DBDataSourceType)
            {
                query = ((DBDataSourceType) dataSource).getQuery();
                queryParams = ((DBDataSourceType) dataSource).getQueryParams();
            }
            else if(dataSource instanceof BIDataSourceType)
            {
                query = ((BIDataSourceType) dataSource).getQuery();
                queryParams = ((BIDataSourceType) dataSource).getQueryParams();
            }
            // The restriction passed to the constructor wins; the QueryOptimizer restriction is
            // applied only when none was passed, so the two are never combined.
            if(restriction != null)
            {
                StringBuilder queryb = new StringBuilder();
                queryb.append(RESTRICTION_WRAPPER_SELECT_QUERY);
                queryb.append(query);
                queryb.append(RESTRICTION_WRAPPER_SELECT_QUERY_WHERE);
                queryb.append(restriction);
                query = queryb.toString();
                LOGGER.info(LOGGER.getFormattedMessage("DERBY_QUERY_RESTRICTION", new String[]{query}));
            }
            else if(StringUtils.isNotEmpty(QueryOptimizer.getRestriction()))
            {
                StringBuilder queryb = new StringBuilder();
                queryb.append(RESTRICTION_WRAPPER_SELECT_QUERY);
                queryb.append(query);
                queryb.append(RESTRICTION_WRAPPER_SELECT_QUERY_WHERE);
                queryb.append(QueryOptimizer.getRestriction());
                query = queryb.toString();
                LOGGER.info(LOGGER.getFormattedMessage("DRILLTHROUGH_QUERY_RESTRICTION", new String[]{query}));
            }
            statement = dbConn.prepareStatement(query);
            // Each parameter is bound at its own index from the runtime value of the same name,
            // falling back to its default when the runtime map is missing or holds no non-null
            // value for that name.
            Map runtimeParams = RuntimeParamsHelper.getParams();
            if(queryParams != null && !queryParams.isEmpty()){
                for(QueryParamsInfo qp : queryParams){
                    Object value = runtimeParams != null ? runtimeParams.get(qp.getName()) : null;
                    if(value == null) {
                        value = qp.getDefaultValue();
                    }
                    statement.setObject(qp.getIndex(), value);
                }
            }
            // A non-numeric property value makes parseInt throw, and the catch below turns that
            // into an initialization error after closing what was opened.
            String fetchSize = System.getProperty("derby.oracle.datasource.fetchsize");
            if(fetchSize != null && !fetchSize.isEmpty()) {
                statement.setFetchSize(Integer.parseInt(fetchSize));
            } else {
                statement.setFetchSize(FETCH_SIZE);
            }
            rs = statement.executeQuery();
            // Each requested name is converted with getValidDerbyName and compared
            // case-insensitively with the data source columns; a match uses its own index when
            // positive, else its 1-based position. For example, requesting SALES against columns
            // REGION and SALES, both with index 0, gives col2vti[0] = 2.
            List<ColumnType> columns = dataSource.getColumns().getColumn();
            int colSize = columns.size();

            col2vti = new int[VTIColumns.length];

            //loop through all the columns defined in datasource
            for(int i=0;i<VTIColumns.length;i++)
            {
                int j=0;
                col2vti[i] = -1; //This value means that the column need not be included in the VTI
                String VTIColumn = VTIColumns[i];
                if( VTIColumn!= null) //VTIColumn cannot be null
                {
                    VTIColumn = DerbyReservedWordsHelper.getValidDerbyName(VTIColumn);
                    String upperVTIColumn = VTIColumn.toUpperCase(); //Params to match will be in upper case
                    for(ColumnType col: columns)
                    {
                        String colname = col.getName();
                        String upperColumnName = colname.toUpperCase();
                        if(upperVTIColumn.equals(upperColumnName))
                        {
                            //This value will be used in rs.getXXX() which begins at 1: the column's index, else its place
                            col2vti[i]= col.getIndex() > 0 ? col.getIndex() : j+1;
                            break;
                        }
                        j++;
                    }
                    // j only reaches colSize when the inner loop ends without a match, so one
                    // unknown requested name fails the whole initialization.
                    if( j>= colSize)
                    {
                        throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_MISMATCH_ERROR, new Object[] {VTIColumn,dataSource.getName()});
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Releases the statement, result set and connection opened before the failure, so a
            // failed constructor leaves nothing open.
            close();
            throw wrap("Error in initialization. ", e);
        }
    }

    protected DataSourceException wrap(String message, Throwable t)
    {
        return new DataSourceException( message, t);
    }

    protected DataSourceException wrap(Throwable t)
    {
        return new DataSourceException(t);
    }

    @Override
    public String getString( int col ) throws DataSourceException
    {
        try
        {
            // Every getter maps the caller's position through col2vti; a position outside the
            // requested array, or one mapped to -1, surfaces as a wrapped exception.
            return rs.getString(col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    @Override
    public int getInt ( int col ) throws DataSourceException
    {
        try
        {
            return rs.getInt(col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    @Override
    public long getLong( int col) throws DataSourceException
    {
        try
        {
            return rs.getLong(col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    @Override
    public double getDouble( int col ) throws DataSourceException
    {
        try
        {
            return rs.getDouble( col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }
    @Override
    public Date getDate( int col ) throws DataSourceException
    {
        try
        {
            return rs.getDate( col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }
    
    @Override	
    public Timestamp getTimestamp( int col )  throws DataSourceException
    {
        try
        {
            return rs.getTimestamp( col2vti[col]);
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    @Override
    public boolean wasNull( ) throws DataSourceException
    {
        try
        {
            // Reports on the value read by the most recent getter call, as JDBC defines it.
            return rs.wasNull();
        }catch(SQLException e){
            throw wrap(e);
        }        
    }

    @Override
    public boolean next() throws DataSourceException
    {
        try
        {
            // Must return true before any getter is used, since a JDBC cursor starts before the
            // first row.
            return rs.next();
        }
        catch(Exception e)
        {
            throw wrap(e);
        }
    }

    @Override
    public void close( ) throws DataSourceException
    {
        try
        {
            // Each resource is closed only if set; a failure closing the statement or result set
            // is logged, and the finally block still closes the connection.
            if(statement != null)
                statement.close();
            if(rs != null)
                rs.close();
        } catch(SQLException e){
            LOGGER.error(e);
        } finally
        {
        	if(dbConn != null)
            {
                 try
                 {
                     dbConn.close(); 
                 } catch(SQLException e)
                 {
                     LOGGER.error(e);
                 }
            }
        }
    }

}
