/*
 * Thin static facade for data source work: each method hands its arguments to DataSourceManager,
 * which handles data source definitions, columns and query metadata, or to
 * DataSourceConnectionManager, which handles connections, sheets, applications and cubes, and
 * returns that result unchanged. The only logic of its own is in query execution, where
 * ResultTypeFactory turns the bean's result type into a strategy object whose executeQuery does
 * the work. The class keeps no shared state, so the methods can be called in any order.
 */
package oracle.essbase.ds;

import com.essbase.api.base.EssException;

import java.util.List;
import java.util.Map;

import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.manager.DataSourceConnectionManager;
import oracle.essbase.ds.manager.DataSourceManager;
import oracle.essbase.ds.resultset.QueryParamsInfo;
import oracle.essbase.platform.util.CommonLogger;

public class DataSourceService {

    CommonLogger LOGGER = CommonLogger.createLogger(DataSourceService.class);

    public static Results executeQuery(QueryBean queryBean)
            throws DataSourceException {

        // The result type picks the strategy. ARRAY reads the whole result into column names plus
        // string rows. Any other value goes to the paged CSV path, whose first call for a stream
        // id returns only the column names.
        return ResultTypeFactory.getResultTypeMethod(queryBean.getResultType())
                .executeQuery(queryBean);
    }

    public static List<DataSourceType> getDatasourceList(String applicationName)
            throws DataSourceException {
        return DataSourceManager.getAll(applicationName);
    }

    public static List<ConnectionType> getConnectionList(String applicationName)
            throws DataSourceException {
        return DataSourceConnectionManager.getAll(applicationName);
    }

    public static DataSourceType getDatasource(String applicationName,
                                               String datasourceName)
            throws DataSourceException {
        return DataSourceManager.get(applicationName, datasourceName);
    }

    public static String getPreviewQuery(String appName, ColumnsType columnsType, String datasourceName)
            throws DataSourceException {
        // The manager takes the datasource name first and the application name last, the reverse
        // of this method's parameter order, so callers must follow this signature rather than the
        // manager's.
        return DataSourceManager.getPreviewQuery(datasourceName, columnsType, appName);
    }

    public static ConnectionType getConnection(String applicationName,
                                               String connectionName)
            throws DataSourceException {
        return DataSourceConnectionManager.get(applicationName, connectionName);
    }

    public static void saveConnection(String applicationName,
                                      ConnectionType connectionType,
                                      boolean overWriteDatasourceMetadata)
            throws DataSourceException {
        // Nothing is checked here before the save. The validate methods further down are separate
        // calls that callers make themselves.
        DataSourceConnectionManager.save(applicationName, connectionType,
                overWriteDatasourceMetadata);
    }

    public static void saveDatasource(String applicationName,
                                      DataSourceType dataSourceType,
                                      boolean overWriteDatasourceMetadata)
            throws DataSourceException {
        // Like saveConnection, the overwrite flag goes through untouched and no validation runs
        // first.
        DataSourceManager.save(applicationName, dataSourceType,
                overWriteDatasourceMetadata);
    }

    public static void testConnection(ConnectionType connectionType)
            throws DataSourceException {
        // Works on the connection definition itself rather than an application and connection
        // name, unlike the lookup and delete methods.
        DataSourceConnectionManager.testConnection(connectionType);
    }

    public static void deleteConnection(String applicationName,
                                        String connectionName)
            throws DataSourceException {
        DataSourceConnectionManager.delete(applicationName, connectionName);
    }

    public static void deleteDatasource(String applicationName,
                                        String datasourceName)
            throws DataSourceException {
        DataSourceManager.delete(applicationName, datasourceName);
    }

    public static List<ColumnType> getSourceColumns(String applicationName, String datasourceName, Map<String, Object> paramMap)
            throws DataSourceException {
        // Looks up columns by application and datasource name. The overload below derives them
        // from a connection definition instead. Both pass paramMap through as given.
        return DataSourceManager.getSourceColumns(applicationName, datasourceName, paramMap);
    }

    public static List<ColumnType> getSourceColumns(ConnectionType connectionType, final Map<String, Object> paramMap)
            throws DataSourceException {
        return DataSourceManager.getSourceColumns(connectionType, paramMap);
    }

    /**
     * Unlike the other lookups, this takes no application name and declares no checked exception.
     */
    public static List<QueryParamsInfo> getQueryParamsInfo(String datasourceName) {
        return DataSourceManager.getQueryParamsInfo(datasourceName);
    }

    /**
     * Method to get DatasourceTypes enumeration from connection
     *
     * @param connection
     * @return
     * @throws DataSourceException
     */
    public static DatasourceTypes getDatasourceTypeFromConnection(
            ConnectionType connection) throws DataSourceException {
        return DataSourceManager.getDatasourceTypeFromConnection(connection);
    }

    /**
     * Name-based form of the overload above: the connection is identified by application and
     * connection name instead of being passed in.
     */
    public static DatasourceTypes getDatasourceTypeFromConnection(
            String applicationName, String connectionName)
            throws DataSourceException {
        return DataSourceManager.getDatasourceTypeFromConnection(
                applicationName, connectionName);
    }

    /**
     * Method to copy a DataSourceType object.
     *
     * @param sourceDataSource
     * @return
     */
    public static DataSourceType copyDatasource(DataSourceType sourceDataSource) {
        return DataSourceManager.copyDatasource(sourceDataSource);
    }

    /**
     * Method to validate minimal datasource fields needed for save
     *
     * @param dataSourceType
     * @throws DataSourceException
     */
    public static void validateAvailableDatasourceFields(
            DataSourceType dataSourceType) throws DataSourceException {
        DataSourceManager.validateAvailableDatasourceFields(dataSourceType);
    }

    /**
     * Method to validate columns element of a DataSourceType
     *
     * @param columnList
     * @throws DataSourceException
     */
    public static void validateColumns(List<ColumnType> columnList)
            throws DataSourceException {
        DataSourceManager.validateColumns(columnList);
    }

    /**
     * Method to validate datasourceName
     *
     * @param datasourceName
     * @throws DataSourceException
     */
    public static void validateDatasourceName(String datasourceName)
            throws DataSourceException {
        DataSourceManager.validateDatasourceName(datasourceName);
    }

    /**
     * Method to check if datasource with same name exists
     *
     * @param datasourceName
     * @return
     * @throws DataSourceException
     */
    public static boolean datasourceExists(String applicationName,
                                           String datasourceName)
            throws DataSourceException {
        return DataSourceManager.datasourceExists(applicationName,
                datasourceName);
    }

    public static List<String> getSheets(String applicationName,
                                         String connectionName)
            throws DataSourceException {
        // Returns the sheet names for a stored connection, found by application and connection
        // name.
        return DataSourceConnectionManager
                .getSheets(applicationName, connectionName);
    }

    /**
     * This method and getCubes declare the Essbase API's EssException instead of
     * DataSourceException, so callers must handle a different checked exception for them.
     */
    public static List<String> getApplications(ConnectionType connection) throws EssException {
        return DataSourceConnectionManager.getApplications(connection);
    }

    public static List<String> getCubes(ConnectionType connection, String applicationName) throws EssException{
        return DataSourceConnectionManager.getCubes(connection, applicationName);
    }

}
