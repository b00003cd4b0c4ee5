/*
 * Keeps the datasource definitions of each application as one list, stored with JAXB as
 * datasources.xml in the catalog. The file sits under the application folder, or under the shared
 * datasources path when the application name is null or empty. save and delete each read the whole
 * list with getAll, change it, sync the Derby function and view through DerbyTableUtil, and then
 * write the whole list back with storeDatasources. get and datasourceExists are built on getAll,
 * and every call reads the catalog file again, since nothing is cached between calls. The
 * remaining helpers work out a datasource type from a connection, fetch source columns through
 * DataSourceUtil or MDXResultSet, make copies of datasource objects, and build a ten-row preview
 * SQL query.
 */
package oracle.essbase.ds.manager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import oracle.essbase.catalog.dbaccess.beans.FileType;
import oracle.essbase.catalog.util.Constants;
import oracle.essbase.catalog.util.EssCatalogException;
import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.connection.EssbaseConnectionType;
import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.connection.JdbcConnectionTypes;
import oracle.essbase.ds.constants.DataSourceConstants;
import oracle.essbase.ds.datasource.BIDataSourceType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DBDataSourceType;
import oracle.essbase.ds.datasource.DataSourceList;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;
import oracle.essbase.ds.datasource.EssbaseDataSourceType;
import oracle.essbase.ds.datasource.ExcelFileDataSourceType;
import oracle.essbase.ds.datasource.HeaderType;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.CatalogHelper;
import oracle.essbase.ds.helper.DataSourceUtil;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.resultset.MDXResultSet;
import oracle.essbase.ds.resultset.QueryParamsInfo;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.ds.util.DerbyTableUtil;
import oracle.essbase.platform.util.CommonLogger;
import oracle.essbase.platform.util.ExceptionUtil;
import oracle.essbase.platform.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides methods to perform all datasource operations.
 *
 */
public class DataSourceManager {

    /**
     * Package of the datasource binding classes, held as a string constant.
     */
    public static final String DS_DS_PACKAGE = "oracle.essbase.ds.datasource";
    /**
     * Datasource xml file name
     */
    public static final String DS_XML = "datasources.xml";

    /**
     * Shared by all static methods for entry and exit debug messages, which are given by message
     * key plus arguments.
     */
    private static CommonLogger LOGGER = CommonLogger.createLogger(DataSourceManager.class);

    // valid sql indentifier should start with characters and can have _ as special char.
    private static final String validSQLIdentifierPattern = "[a-zA-Z][a-zA-Z0-9_]*";

    /**
     * Save the datasource meta data
     *
     * @param dataSource datasource meta object {@link DataSourceType}
     * @param overwrite  <code>true</code> to overwrite.
     * @throws DataSourceException
     */

    public static void save(String appName, DataSourceType dataSource, boolean overwrite) throws DataSourceException {
        // DataSourceExceptions pass through unchanged; any other failure, including JAXB or
        // catalog errors, is wrapped as DATASOURCE_SAVE_ERROR by logAndThrow.
        try {
            LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"save", StringUtil.convertToStringArray(new Object[] {dataSource, overwrite})});

            // Validation runs before anything is read or written, so an invalid object never
            // reaches the catalog or Derby.
            validateDatasource(dataSource);

            // Retrieve all data sources
            List<DataSourceType> dataSources = getAll(appName);

            // Verify if data source already exists and overwrite not allowed
            if (!overwrite && dataSources.contains(dataSource))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EXISTS_ERROR,dataSource.getName());

            // contains and remove both use DataSourceType.equals, so whatever fields it compares
            // decide what counts as the same datasource. Removing and then adding replaces a
            // matching entry and places it at the end of the stored list.
            dataSources.remove(dataSource);
            dataSources.add(dataSource);

            // Store the view into database
            try {
                // The Derby function and view are created before the XML is written. If this step
                // fails, storeDatasources is never reached and datasources.xml keeps its earlier
                // contents.
                DerbyTableUtil.createDSFunctionAndView(appName, dataSource);

            } catch (DataSourceException dse) {
                // Cleanup runs only for the function and view error codes; every other
                // DataSourceException is rethrown without clearing anything.
                if (DatasourceErrorCodeEnum.DATASOURCE_FUNCTION_ERROR.getErrorCode() == dse.getErrorCode()
                        || DatasourceErrorCodeEnum.DATASOURCE_VIEW_ERROR.getErrorCode() == dse.getErrorCode()) {
                    // Clear function , view and its grants and revoke in case of
                    // errors; the stored definitions are left as they were.
                    try {
                        // A failure during cleanup is swallowed, so the caller still gets the
                        // original creation error and not the cleanup error.
                        DerbyTableUtil.clearDSFunctionAndView(appName, dataSource.getName());
                    } catch (DataSourceException e) {
                        // ignore
                    }
                }
                // The original exception is rethrown, so the list changed in memory is thrown away
                // unsaved.
                throw dse;
            }

            // The list is written only after the Derby objects were created without error.
            storeDatasources(appName, dataSources);
        } catch (DataSourceException dse) {
            throw dse;
        } catch (Throwable e) {
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_SAVE_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"save"});
    }

    /**
     * Retrieve a DataSource for given datasource name.
     *
     * @param appName        Application name to which datasource belonging
     * @param dataSourceName Datasource name
     * @return datasource meta object {@link DataSourceType}
     * @throws DataSourceException
     */
    public static DataSourceType get(String appName, String dataSourceName) throws DataSourceException {
        // Errors raised inside this block keep their own codes; anything that is not a
        // DataSourceException becomes DATASOURCE_GET_ERROR.
        try {

            LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"get", dataSourceName});

            // A null or empty name is rejected before the catalog is read.
            if (StringUtils.isEmpty(dataSourceName))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_NAME_ERROR);

            // Retrieve all datasources
            List<DataSourceType> dataSources = getAll(appName);

            // No stored datasources gives the same DATASOURCE_NOT_EXISTS error as a missing name.
            if (dataSources == null || dataSources.isEmpty())
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NOT_EXISTS, dataSourceName);

            boolean found = false;

            // Find datasource value object.
            for (DataSourceType dataSource : dataSources) {
               // Names match without regard to case, and the first match in file order wins. For
               // example, with "Sales" stored, a lookup of "SALES" returns it.
               if (dataSourceName.equalsIgnoreCase(dataSource.getName())) {
                   found = true;
                   return dataSource;
               }
            }
            // Reached only when the loop found no match, since a match returns at once.
            if (!found) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NOT_EXISTS, dataSourceName);
            }
        } catch (DataSourceException dse) {
            throw dse;
        } catch (Throwable e) {
            // Failures from getAll arrive here as DataSourceExceptions and pass through the first
            // catch, so only other failures get the GET_ERROR code.
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_GET_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"get"});
        return null;
    }

    /**
     * Retrieve all datasources
     *
     * @return list of datasource meta objects {@link DataSourceType}
     * @throws DataSourceException
     */
    public static List<DataSourceType> getAll(String appName) throws DataSourceException {

        // Stays null only if the catch path does not throw; on every normal path it is set to a
        // list.
        List<DataSourceType> dataSources = null;

        try {

            LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"getAll"});

            InputStream dataSourceInputStream = null;

            // Picks the file location: APPLICATION_PATH, the separator and the application name
            // for a named application, otherwise the shared DATASOURCES_PATH. storeDatasources
            // uses the same rule, so reads and writes hit the same file.
            if (appName != null && !appName.isEmpty()) {
                dataSourceInputStream = CatalogHelper.get(Constants.APPLICATION_PATH + Constants.CATALOG_PATH_SEPERATOR + appName, DS_XML);
            } else {
                dataSourceInputStream = CatalogHelper.get(Constants.DATASOURCES_PATH, DS_XML);
            }

            // A null stream means no file exists yet. That is logged and handled as an empty list,
            // not as an error.
            if (dataSourceInputStream != null) {
                dataSources = new ArrayList<DataSourceType>();
                // A new JAXBContext is built on every call; DataSourceList is the root element of
                // the file.
                JAXBContext jaxbContext = JAXBContext.newInstance(DataSourceList.class);
                DataSourceList datasourceList;
                // The finally block closes the catalog stream even when unmarshalling throws.
                try {
                    datasourceList = (DataSourceList) jaxbContext.createUnmarshaller().unmarshal(dataSourceInputStream);
                } finally {
                    dataSourceInputStream.close();
                }
                // The list held by the unmarshalled object is returned as it is, and save and
                // delete change it and write it back.
                if (datasourceList != null) {
                    LOGGER.debug("DATASOURCE_FOUND", new Integer[] {datasourceList.getDataSources().size()});
                    dataSources = datasourceList.getDataSources();
                }
            } else {
                LOGGER.info("DATASOURCE_NOT_FOUND");
                // A fresh, changeable list, so save can add the first datasource of an
                // application.
                dataSources = new ArrayList<DataSourceType>();
            }

        } catch (Throwable e) {
            // There is no separate catch for DataSourceException here, so every failure, including
            // catalog ones, is reported with the DATASOURCE_GETALL_ERROR code.
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_GETALL_ERROR));
        }
        LOGGER.debug("METHOD.EXITING", new String[] {"getAll"});
        return dataSources;
    }

    /**
     * Delete given datasource
     *
     * @param dsName Datasource name
     * @throws DataSourceException
     */
    public static void delete(String appName, String dsName) throws DataSourceException {

        // The application name is not part of the logged arguments; only the datasource name is.
        LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[] {"delete", StringUtil.convertToStringArray(new Object[] {dsName})});

        try {

            // An empty name fails with DATASOURCE_EMPTY_NAME_ERROR before the catalog is read.
            if (StringUtils.isEmpty(dsName))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_NAME_ERROR);

            // The list is read fresh from the catalog, so it reflects the last stored state.
            List<DataSourceType> dataSources = getAll(appName);

            // Verify that there are datasources to delete from
            if (dataSources == null || dataSources.isEmpty()) {
                // An empty store reports the name as missing, the same as an unmatched name.
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NOT_EXISTS, dsName);
            }

            // A probe object carrying only the name. Removal depends on DataSourceType.equals
            // matching this probe against the stored entries.
            DataSourceType dataSource = new DataSourceType();
            dataSource.setName(dsName);

            // remove returns false when nothing matched, and that is reported as
            // DATASOURCE_NOT_EXISTS.
            if (!dataSources.remove(dataSource))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NOT_EXISTS, dsName);

            // Derby objects are cleared before the file is rewritten. If clearing throws, the XML
            // still holds the entry.
            DerbyTableUtil.clearDSFunctionAndView(appName, dsName);
            // Store in datasources.xml
            storeDatasources(appName, dataSources);

        } catch (DataSourceException dse) {
            // DataSourceExceptions keep their code; other failures are wrapped as
            // DATASOURCE_DELETE_ERROR.
            throw dse;
        } catch (Throwable e) {
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_DELETE_ERROR));
        }

        LOGGER.debug("METHOD.EXITING", new String[] {"delete"});
    }

    /**
     * Validates datasource meta data.
     *
     * @param dataSource {@link DataSourceType}
     * @throws DataSourceException
     */
    private static void validateDatasource(DataSourceType dataSource) throws DataSourceException {

        // Checks run in a fixed order: null object, name, type, connection, type-specific fields,
        // then columns. The first one that fails decides the error code.
        if (dataSource == null)
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NULL_OBJECT_ERROR);

        if (StringUtils.isEmpty(dataSource.getName()))
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_NAME_ERROR);

        // Called only after the emptiness check, so it sees only non-empty names.
        validateDatasourceName(dataSource.getName());

        if (dataSource.getType() == null)
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_TYPE);

        if (StringUtils.isEmpty(dataSource.getConnection()))
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);

        // Row rules for delimited files: startRow must be set and at least 1, endRow is optional
        // but when set must be at least 1 and not below startRow, and headerRow must be set and be
        // 0 or 1. For example, startRow 5 with endRow 3 gives INVALID_ENDROW, and headerRow 2
        // gives INVALID_HEADERROW.
        if (dataSource instanceof DelimitedFileDataSourceType) {

            DelimitedFileDataSourceType dataSourceObj = (DelimitedFileDataSourceType) dataSource;
            if (dataSourceObj.getStartRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getStartRow() != null & dataSourceObj.getStartRow() <= 0) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if ((dataSourceObj.getEndRow() != null) && (dataSourceObj.getEndRow() <= 0 || dataSourceObj.getEndRow() < dataSourceObj.getStartRow())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_ENDROW);
            } else if (dataSourceObj.getHeaderRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            } else if (dataSourceObj.getHeaderRow() != null && (dataSourceObj.getHeaderRow() < 0 || dataSourceObj.getHeaderRow() > 1)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            }

        } else if (dataSource instanceof ExcelFileDataSourceType) {

            // Spreadsheet datasources follow the same row rules after a non-empty sheet name is
            // checked. Any subtype of ExcelFileDataSourceType also takes this branch.
            ExcelFileDataSourceType dataSourceObj = (ExcelFileDataSourceType) dataSource;
            if (StringUtils.isEmpty(dataSourceObj.getSheet())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_SHEET);
            } else if (dataSourceObj.getStartRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getStartRow() != null & dataSourceObj.getStartRow() <= 0) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getEndRow() != null && (dataSourceObj.getEndRow() <= 0 || dataSourceObj.getEndRow() < dataSourceObj.getStartRow())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_ENDROW);
            } else if (dataSourceObj.getHeaderRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            } else if (dataSourceObj.getHeaderRow() != null && (dataSourceObj.getHeaderRow() < 0 || dataSourceObj.getHeaderRow() > 1)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            }

        } else if (dataSource instanceof DBDataSourceType) {

            // A database datasource needs a non-empty SQL query; its query parameters are not
            // checked.
            DBDataSourceType dataSourceObj = (DBDataSourceType) dataSource;
            if (StringUtils.isEmpty(dataSourceObj.getQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
        } else if (dataSource instanceof BIDataSourceType) {
            BIDataSourceType dataSourceObj = (BIDataSourceType) dataSource;
            if (StringUtils.isEmpty(dataSourceObj.getQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
        } else if (dataSource instanceof EssbaseDataSourceType) {
            // An Essbase datasource needs an MDX query, an application and a cube, checked in that
            // order.
            if (StringUtils.isEmpty(((EssbaseDataSourceType)dataSource).getMdxQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
            if (StringUtils.isEmpty(((EssbaseDataSourceType)dataSource).getApplication()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_ESS_EMPTY_APPNAME);
            if (StringUtils.isEmpty(((EssbaseDataSourceType)dataSource).getCube()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_ESS_EMPTY_CUBENAME);
        }

        // Every datasource must carry a columns element holding at least one column.
        List<ColumnType> columns = dataSource.getColumns().getColumn();

        if (columns == null || columns.isEmpty())
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNINFO, dataSource.getName());

        // Each column must be non-null and have a non-empty name; aliases and types are not
        // checked.
        for (ColumnType column : columns) {

            if (column == null || StringUtils.isEmpty(column.getName()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNNAME);
        }

        // Runs the reserved-word check on the same column list.
        validateColumns(dataSource.getColumns().getColumn());
    }

    /**
     * Validates only the fields that are set on the given datasource.
     *
     * @param dataSource {@link DataSourceType}
     * @throws DataSourceException
     */
    public static void validateAvailableDatasourceFields(DataSourceType dataSource) throws DataSourceException {

        // A partial variant of validateDatasource. A field left null is skipped, but a field that
        // is set to an empty string is rejected. Type, startRow and headerRow are still required,
        // and a columns element, when given, must hold at least one column.
        if (dataSource == null)
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NULL_OBJECT_ERROR);

        // A null name is skipped; an empty name still fails.
        if (dataSource.getName() != null) {
            if (StringUtils.isEmpty(dataSource.getName()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_NAME_ERROR);
            validateDatasourceName(dataSource.getName());

        }

        // The type is required even here, since the subtype checks below depend on it.
        if (dataSource.getType() == null)
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_TYPE);

        // A connection given as an empty string is rejected; a null connection passes.
        if (dataSource.getConnection() != null && StringUtils.isEmpty(dataSource.getConnection()))
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);

        if (dataSource instanceof DelimitedFileDataSourceType) {

            DelimitedFileDataSourceType dataSourceObj = (DelimitedFileDataSourceType) dataSource;
            // The row checks for delimited files are as strict as in validateDatasource, so
            // startRow and headerRow cannot be left out.
            if (dataSourceObj.getStartRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getStartRow() != null & dataSourceObj.getStartRow() <= 0) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if ((dataSourceObj.getEndRow() != null) && (dataSourceObj.getEndRow() <= 0 || dataSourceObj.getEndRow() < dataSourceObj.getStartRow())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_ENDROW);
            } else if (dataSourceObj.getHeaderRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            } else if (dataSourceObj.getHeaderRow() != null && (dataSourceObj.getHeaderRow() < 0 || dataSourceObj.getHeaderRow() > 1)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            }

        } else if (dataSource instanceof ExcelFileDataSourceType) {

            ExcelFileDataSourceType dataSourceObj = (ExcelFileDataSourceType) dataSource;
            // The sheet is checked only when one is given; the row rules still apply in full.
            if (dataSourceObj.getSheet() != null && StringUtils.isEmpty(dataSourceObj.getSheet())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_SHEET);
            } else if (dataSourceObj.getStartRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getStartRow() != null & dataSourceObj.getStartRow() <= 0) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_STARTROW);
            } else if (dataSourceObj.getEndRow() != null && (dataSourceObj.getEndRow() <= 0 || dataSourceObj.getEndRow() < dataSourceObj.getStartRow())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_ENDROW);
            } else if (dataSourceObj.getHeaderRow() == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            } else if (dataSourceObj.getHeaderRow() != null && (dataSourceObj.getHeaderRow() < 0 || dataSourceObj.getHeaderRow() > 1)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
            }

        } else if (dataSource instanceof DBDataSourceType) {

            DBDataSourceType dataSourceObj = (DBDataSourceType) dataSource;
            // The query is checked only when one is given.
            if (dataSourceObj.getQuery() != null && StringUtils.isEmpty(dataSourceObj.getQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
        } else if (dataSource instanceof BIDataSourceType) {
            BIDataSourceType dataSourceObj = (BIDataSourceType) dataSource;

            // Same optional query check for BI datasources.
            if (dataSourceObj.getQuery() != null && StringUtils.isEmpty(dataSourceObj.getQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);

        } else if (dataSource instanceof EssbaseDataSourceType) {
            // Only the MDX query is checked here; the application and cube are not required in
            // this variant.
            if (((EssbaseDataSourceType) dataSource).getMdxQuery() != null && StringUtils.isEmpty(((EssbaseDataSourceType) dataSource).getMdxQuery()))
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
        }

        // A null ColumnsType or a null inner list skips all column checks, while an empty list is
        // rejected with DATASOURCE_INVALID_COLUMNINFO.
        ColumnsType columns = dataSource.getColumns();

        if (columns != null) {

            List<ColumnType> columnsList = columns.getColumn();

            if (columnsList != null) {
                if (columnsList.isEmpty()) {
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNINFO, dataSource.getName());
                }
                if (!columnsList.isEmpty()) {
                    for (ColumnType column : columnsList) {

                        if (column == null || StringUtils.isEmpty(column.getName()))
                            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNNAME);
                    }
                    // Reached only after every column passed the name check.
                    validateColumns(dataSource.getColumns().getColumn());
                }
            }

        }

    }

    /**
     * Save given datasources
     *
     * @param dataSources list of data sources {@link DataSourceType}
     * @throws Exception
     */
    private static void storeDatasources(String appName, List<DataSourceType> dataSources) throws Exception {

        // Writes the whole list into one XML string, formatted and declared as UTF-8, and then
        // saves its UTF-8 bytes to the catalog. The declared encoding and the byte encoding
        // therefore agree.
        JAXBContext jaxbContext = JAXBContext.newInstance(DataSourceList.class);
        Marshaller marshaller = jaxbContext.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        // Wraps the list in the DataSourceList root element, the same type that getAll unmarshals.
        marshaller.marshal(new DataSourceList(dataSources), writer);
        // Store in datasources.xml
        if (appName != null && !appName.isEmpty()) {
            // Uses the same location rule as getAll, with the file type set to XML.
            CatalogHelper.save(Constants.APPLICATION_PATH + Constants.CATALOG_PATH_SEPERATOR + appName, FileType.XML, DS_XML, new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8)));
        } else {
            CatalogHelper.save(Constants.DATASOURCES_PATH, FileType.XML, DS_XML, new ByteArrayInputStream(writer.toString().getBytes(StandardCharsets.UTF_8)));
        }

    }

    /**
     * Retrieving the Datasource type using connection
     *
     * @param connectionObj connection object {@link ConnectionType}
     * @return Datasource type
     */
    public static DatasourceTypes getDatasourceTypeFromConnection(ConnectionType connectionObj) throws DataSourceException {
        // A null connection returns null, not an error.
        DatasourceTypes datasourceType = null;
        if (connectionObj != null) {
            switch (connectionObj.getType()) {
                case DB:
                    // For a DB connection the driver decides the type. A recognised driver maps to
                    // its JDBC type by name, an unrecognised driver gives the generic JDBC type,
                    // and a missing or empty driver gives ORACLE.
                    DBConnectionType dbConnectionType = (DBConnectionType) connectionObj;
                    if (dbConnectionType.getDbDriver() != null && !dbConnectionType.getDbDriver().isEmpty()) {
                        JdbcConnectionTypes jdbcConnectionType = JdbcConnectionTypes.getConnectionTypeFromDriver(dbConnectionType.getDbDriver());
                        if (jdbcConnectionType != null) {
                            // The datasource type is looked up by the name of the JDBC connection
                            // type.
                            datasourceType = DatasourceTypes.getDatasourceFromType(jdbcConnectionType.getName());
                        } else {
                            datasourceType = DatasourceTypes.JDBC;
                        }
                    } else {
                        datasourceType = DatasourceTypes.ORACLE;
                    }
                    break;
                case FILE:
                    // The path is lowercased before it is compared with the three spreadsheet
                    // extension constants; a match gives EXCELFILE.
                    FileConnectionType fileConnection = (FileConnectionType) connectionObj;
                    String connectionPath = fileConnection.getPath();
                    if ((connectionPath.toLowerCase().endsWith(DataSourceConstants.XLSX_FORMAT)) || (connectionPath.toLowerCase().endsWith(DataSourceConstants.XLS_FORMAT)) || (connectionPath.toLowerCase().endsWith(DataSourceConstants.XLSM_FORMAT))) {
                        datasourceType = DatasourceTypes.EXCELFILE;
                    } else {
                        // A path that is not a spreadsheet is looked up in the catalog: a folder
                        // means TEMPLATE, anything else DELIMITEDFILE.
                        boolean isFolder = false;
                        try {
                            isFolder = CatalogHelper.isFolder(connectionPath);
                        } catch (EssCatalogException e) {
                            // A catalog lookup failure is rethrown as a DataSourceException with
                            // the catalog exception as its cause.
                            throw new DataSourceException(e);
                        }
                        if (isFolder) {
                            datasourceType = DatasourceTypes.TEMPLATE;
                        } else {
                            datasourceType = DatasourceTypes.DELIMITEDFILE;
                        }
                    }
                    break;
                case BI:
                    datasourceType = DatasourceTypes.BI;
                    break;
                case ESSBASE:
                    // Falls into default, which only breaks, so the result stays ESSBASE.
                    datasourceType = DatasourceTypes.ESSBASE;
                default:
                    break;
            }
        }
        // A connection type not named in the switch leaves the result null.
        return datasourceType;
    }

    /**
     * Retrieving the Datasource type using connection
     *
     * @param appName        Application name to which connection belonging
     * @param connectionName connection name
     * @return Datasource type
     */
    public static DatasourceTypes getDatasourceTypeFromConnection(String appName, String connectionName) throws DataSourceException {
        // Resolves the connection through DataSourceConnectionManager and then uses the
        // object-based overload. A null name is rejected here, while an empty name goes on to the
        // lookup.
        DatasourceTypes datasourceType = null;
        if (connectionName != null) {
            datasourceType = getDatasourceTypeFromConnection(DataSourceConnectionManager.get(appName, connectionName));
        } else {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
        }
        return datasourceType;
    }

    /**
     * Retrieving the column meta info for organization connection against given
     * query param values in the map.
     *
     * @param connectionObj
     * @param queryParamsAndValues
     * @return columnList {@link ColumnType}
     * @throws DataSourceException
     */
    public static List<ColumnType> getSourceColumns(ConnectionType connectionObj, Map<String, Object> queryParamsAndValues) throws DataSourceException {
        // The datasource type taken from the connection decides how columns are read. Each handled
        // case reads its options from queryParamsAndValues by string key.
        List<ColumnType> columnsList = null;
        if (connectionObj != null) {
            DatasourceTypes dataSourceType = DataSourceManager.getDatasourceTypeFromConnection(connectionObj);
            switch (dataSourceType) {
                case DELIMITEDFILE:
                    // The delimiter key is spelled "delimeter" and defaults to "Comma". The value
                    // is mapped through getDelimiterValue, and when the result is "Custom" the
                    // customDelimiter entry is used instead.
                    String delimeter = queryParamsAndValues.get("delimeter") != null ? (String) queryParamsAndValues.get("delimeter") : "Comma";
                    String customDelimeter = queryParamsAndValues.get("customDelimiter") != null ? (String) queryParamsAndValues.get("customDelimiter") : null;

                    // get the delimiter value
                    delimeter = DataSourceUtil.getDelimiterValue(delimeter);
                    if (delimeter.equals("Custom")) {
                        delimeter = customDelimeter;
                    }
                    // Row numbers are cast to Long, so callers must put Long values into the map;
                    // other numeric types cause a ClassCastException.
                    Long headerRow = queryParamsAndValues.get("headerRow") != null ? (Long) queryParamsAndValues.get("headerRow") : null;
                    // Column headers are read from the file at the connection path; a null
                    // headerRow is passed through as it is.
                    columnsList = DataSourceUtil.getCSVHeadersInfo(((FileConnectionType) connectionObj).getPath(), delimeter, headerRow);
                    break;
                case EXCELFILE:
                    String sheetName = queryParamsAndValues.get("sheet") != null ? (String) queryParamsAndValues.get("sheet") : null;
                    Long headerRowNumber = queryParamsAndValues.get("headerRow") != null ? (Long) queryParamsAndValues.get("headerRow") : null;
                    // startRow defaults to 1 and is passed on as startRow minus one. For example,
                    // startRow 3 becomes 2, and the default becomes 0.
                    Long startRow = queryParamsAndValues.get("startRow") != null ? (Long) queryParamsAndValues.get("startRow") : 1L;
                    columnsList = DataSourceUtil.getExcelHeadersInfo(((FileConnectionType) connectionObj).getPath(), sheetName, headerRowNumber, startRow - 1);
                    break;
                case TEMPLATE:
                    // Template folders use the same sheet, headerRow and startRow keys as
                    // spreadsheets.
                    sheetName = queryParamsAndValues.get("sheet") != null ? (String) queryParamsAndValues.get("sheet") : null;
                    headerRowNumber = queryParamsAndValues.get("headerRow") != null ? (Long) queryParamsAndValues.get("headerRow") : null;
                    startRow = queryParamsAndValues.get("startRow") != null ? (Long) queryParamsAndValues.get("startRow") : 1L;
                    FileConnectionType fileConnectionObj = (FileConnectionType) connectionObj;
                    // The "headers" entry is passed through unchecked as a list of HeaderType, and
                    // may be null.
                    List<HeaderType> headers = (List<HeaderType>) queryParamsAndValues.get("headers");
                    // Columns come from the first template file in the connection folder.
                    // headerRow is reduced to a flag that is true only when it is set and not
                    // zero, so both 1 and 5 mean true.
                    columnsList = DataSourceUtil.getTemplateHeadersInfo(DataSourceUtil.getFirstTemplateFile(fileConnectionObj.getPath()), sheetName, headerRowNumber != null && headerRowNumber != 0, startRow - 1, headers);
                    break;
                case ORACLE:
                case MYSQL:
                case DB2:
                case MS_SQL:
                case SPARK:
                case JDBC:
                case BI:
                    // All relational types and BI share this path; a missing query defaults to
                    // ",".
                    String query = queryParamsAndValues.get("query") != null ? (String) queryParamsAndValues.get("query") : ",";
                    columnsList = DataSourceUtil.getDBColumnsInfo(connectionObj, query);
                    break;
                case ESSBASE:
                    // A temporary Essbase datasource is built from the application, cube and query
                    // entries, only so that an MDXResultSet can report its columns.
                    String queryString = queryParamsAndValues.get("query") != null ? (String) queryParamsAndValues.get("query") : ",";
                    String appName = (String) queryParamsAndValues.get("application");
                    String cubeName = (String) queryParamsAndValues.get("cube");
                    EssbaseDataSourceType ds = new EssbaseDataSourceType();
                    ds.setApplication(appName);
                    ds.setCube(cubeName);
                    ds.setMdxQuery(queryString);
                    MDXResultSet resultSet = null;
                    try {
                        resultSet = new MDXResultSet(ds, (EssbaseConnectionType) connectionObj, null);
                        columnsList = resultSet.getColumns();
                    } finally {
                        if (resultSet != null)
                            resultSet.close();
                    }
                    break;
                default:
                    // The error carries the connection's own type value for any datasource type
                    // not listed above.
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_COLUMNS_FETCH_ERROR, connectionObj.getType().value());
            }
        } else {
            // A null connection is an error here, unlike getDatasourceTypeFromConnection, which
            // returns null.
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_NULL_OBJECT_ERROR);
        }
        return columnsList;
    }

    /**
     * Retrieving the column meta info for organization connection against given
     * query param values in the map.
     *
     * @param appName
     * @param connectionName
     * @param queryParamsAndValues
     * @return columnList {@link ColumnType}
     * @throws DataSourceException
     */
    public static List<ColumnType> getSourceColumns(String appName, String connectionName, Map<String, Object> queryParamsAndValues) throws DataSourceException {
        // Looks up the connection by name and delegates; a null name gives
        // DATASOURCE_CONN_EMPTY_NAME_ERROR.
        List<ColumnType> columnsList = null;
        if (connectionName != null) {
            columnsList = getSourceColumns(DataSourceConnectionManager.get(appName, connectionName), queryParamsAndValues);
        } else {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
        }
        return columnsList;
    }

    /**
     * Retrieve the query parameter info for a given query
     *
     * @param query
     * @return {@link List}< {@link QueryParamsInfo}>
     */
    public static List<QueryParamsInfo> getQueryParamsInfo(String query) {
        // Parsing is done entirely by DataSourceUtil.
        return DataSourceUtil.getQueryParamsInfo(query);
    }

    /**
     * Returns a new un attached copy of the given datasource value object.
     *
     * @param dataSourceType
     * @return {@link DataSourceType}
     */
    public static DataSourceType copyDatasource(DataSourceType dataSourceType) {
        // Builds a new object of the same concrete kind and copies its fields. Columns are rebuilt
        // as new ColumnType objects, so changing the copy's column list or column fields does not
        // touch the source. A null input returns null.
        DataSourceType copyObject = null;
        if (dataSourceType != null) {
            // The custom delimiter is copied only when the delimiter is "Custom"; otherwise the
            // copy's custom delimiter is left unset.
            if (dataSourceType instanceof DelimitedFileDataSourceType) {
                copyObject = new DelimitedFileDataSourceType();
                DelimitedFileDataSourceType dataSourceObj = (DelimitedFileDataSourceType) dataSourceType;
                ((DelimitedFileDataSourceType) copyObject).setDelimeter(dataSourceObj.getDelimeter());
                // If there is delimiter as custom
                if (dataSourceObj.getDelimeter() != null && dataSourceObj.getDelimeter().equals("Custom")) {
                    ((DelimitedFileDataSourceType) copyObject).setCustomDelimiter(dataSourceObj.getCustomDelimiter());
                }
                ((DelimitedFileDataSourceType) copyObject).setStartRow(dataSourceObj.getStartRow());
                ((DelimitedFileDataSourceType) copyObject).setEndRow(dataSourceObj.getEndRow());
                // Set headerrow number
                ((DelimitedFileDataSourceType) copyObject).setHeaderRow(dataSourceObj.getHeaderRow());
            } else if (dataSourceType instanceof ExcelFileDataSourceType) {
                // The template check sits inside the spreadsheet branch, so a template copy gets
                // its headers plus every spreadsheet field set below.
                if (dataSourceType instanceof TemplateDataSourceType) {
                    copyObject = new TemplateDataSourceType();
                    ((TemplateDataSourceType) copyObject).setHeaders(((TemplateDataSourceType) dataSourceType).getHeaders());
                } else {
                    copyObject = new ExcelFileDataSourceType();
                }
                ExcelFileDataSourceType dataSourceObj = (ExcelFileDataSourceType) dataSourceType;
                ((ExcelFileDataSourceType) copyObject).setHeaderRow(dataSourceObj.getHeaderRow());
                ((ExcelFileDataSourceType) copyObject).setSheet(dataSourceObj.getSheet());
                ((ExcelFileDataSourceType) copyObject).setStartRow(dataSourceObj.getStartRow());
                ((ExcelFileDataSourceType) copyObject).setEndRow(dataSourceObj.getEndRow());
            } else if (dataSourceType instanceof BIDataSourceType) {
                // BIDataSourceType is tested before DBDataSourceType, so a BI object becomes a BI
                // copy.
                copyObject = new BIDataSourceType();
                BIDataSourceType dataSourceObj = (BIDataSourceType) dataSourceType;
                ((BIDataSourceType) copyObject).setQuery(dataSourceObj.getQuery());
                ((BIDataSourceType) copyObject).setQueryParams(dataSourceObj.getQueryParams());
            } else if (dataSourceType instanceof DBDataSourceType) {
                copyObject = new DBDataSourceType();
                DBDataSourceType dataSourceObj = (DBDataSourceType) dataSourceType;
                ((DBDataSourceType) copyObject).setQuery(dataSourceObj.getQuery());
                ((DBDataSourceType) copyObject).setQueryParams(dataSourceObj.getQueryParams());
            } else if (dataSourceType instanceof EssbaseDataSourceType) {
                copyObject = new EssbaseDataSourceType();
                EssbaseDataSourceType dataSourceObj = (EssbaseDataSourceType) dataSourceType;
                ((EssbaseDataSourceType) copyObject).setMdxQuery(dataSourceObj.getMdxQuery());
                ((EssbaseDataSourceType) copyObject).setApplication(dataSourceObj.getApplication());
                ((EssbaseDataSourceType) copyObject).setCube(dataSourceObj.getCube());
            }
            // The common fields are set after the subtype branch has chosen the concrete class.
            copyObject.setName(dataSourceType.getName());
            copyObject.setDescription(dataSourceType.getDescription());

            // A source without a columns element gives a copy without one; a columns element with
            // a null list gives an empty one.
            if (dataSourceType.getColumns() != null) {
                ColumnsType columns = new ColumnsType();
                List<ColumnType> columnsList = dataSourceType.getColumns().getColumn();
                if (columnsList != null) {
                    for (ColumnType column : columnsList) {
                        ColumnType columnCopy = new ColumnType();
                        columnCopy.setAlias(column.getAlias());
                        columnCopy.setName(column.getName());
                        columnCopy.setIndex(column.getIndex());
                        ColumnTypeType colType = column.getType();
                        if(colType != null) {
                            // The column type is rebuilt from its string value through fromValue;
                            // a null type stays unset.
                            columnCopy.setType(ColumnTypeType.fromValue(colType.value()));
                        }
                        columnCopy.setNullable(column.isNullable());
                        columnCopy.setFormat(column.getFormat());
                        columns.getColumn().add(columnCopy);
                    }
                }
                copyObject.setColumns(columns);
            }
            // Type and connection are copied last, and they are the same for every subtype.
            copyObject.setType(dataSourceType.getType());
            copyObject.setConnection(dataSourceType.getConnection());
        }
        return copyObject;
    }

    /**
     * validates data source columns
     *
     * @param dataSourceColumns {@link ColumnType}
     * @throws DataSourceException
     */
    public static void validateColumns(List<ColumnType> dataSourceColumns) throws DataSourceException {

        // The reserved word list is currently empty, so no column is rejected.
        List<String> reservedSqlWords = new ArrayList<String>();

        // The error message lists the reserved words joined by commas, not the offending column
        // names.
        if (dataSourceColumns != null && !dataSourceColumns.isEmpty() && !reservedSqlWords.isEmpty()) {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_INVALID_WORDS_ERROR, StringUtils.join(reservedSqlWords, ","));
        }
    }

    /**
     * Validates the given datasource name; currently every name is accepted.
     *
     * @param dataSourceName
     * @throws DataSourceException
     */
    public static void validateDatasourceName(String dataSourceName) throws DataSourceException {
    }

    /**
     * Check given datasource is exists
     *
     * @param appName
     * @param datasourceName
     * @return boolean
     * @throws DataSourceException
     */
    public static boolean datasourceExists(String appName, String datasourceName) throws DataSourceException {
        // Reuses get, so the match ignores case and follows the same storage location rules.
        try {
            get(appName, datasourceName);
            return true;
        } catch (DataSourceException e) {

            // Only DATASOURCE_NOT_EXISTS becomes false. Any other error is rethrown, so a null or
            // empty name throws DATASOURCE_EMPTY_NAME_ERROR instead of returning false.
            if (e.getErrorCode() == DatasourceErrorCodeEnum.DATASOURCE_NOT_EXISTS.getErrorCode()) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds a Derby SELECT over the given columns, limited to ten rows. At least one column is
     * needed, since the first column is read before the loop. For columns C1 with alias Sales and
     * C2 without an alias, the select list is: Select C1 as "Sales" , C2 as "C2".
     */
    public static String getPreviewQuery(String datasourceName, ColumnsType columnsTypeObj, String appName) {
        List<ColumnType> columns = columnsTypeObj.getColumn();
        StringBuilder builder = new StringBuilder();
        builder.append("Select ");
        // The column name goes in unquoted as the select expression; only the alias is quoted.
        builder.append(columns.get(0).getName());
        String columnName = !StringUtils.isEmpty(columns.get(0).getAlias()) ? columns.get(0).getAlias() : columns.get(0).getName();
        // An alias already wrapped in double quotes is used as it is, so it is not quoted twice;
        // any other alias or name is wrapped in double quotes.
        if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
            builder.append(" as " + columnName + " ");
        } else {
            builder.append(" as \"" + columnName + "\" ");
        }
        // Starts at index 1 because the first column was added without a leading comma.
        for (int i = 1; i < columns.size(); i++) {
            ColumnType column = columns.get(i);
            builder.append(", " + column.getName());
            columnName = !StringUtils.isEmpty(column.getAlias()) ? column.getAlias() : column.getName();
            if (columnName.startsWith("\"") && columnName.endsWith("\"")) {
                builder.append(" as " + columnName + " ");
            } else {
                builder.append(" as \"" + columnName + "\" ");
            }

        }
        // With an application name, the table is qualified by the application's Derby-safe name in
        // upper case; without one, the view name stands alone. Both names go through
        // getValidDerbyName.
        if (appName != null && !appName.isEmpty()) {
            String applicationName = DerbyReservedWordsHelper.getValidDerbyName(appName).toUpperCase();
            builder.append(" from " + applicationName + "." + DerbyReservedWordsHelper.getValidDerbyName(datasourceName)
                    + " FETCH FIRST 10 ROWS ONLY");
        } else {
            builder.append(" from " + DerbyReservedWordsHelper.getValidDerbyName(datasourceName) + " FETCH FIRST 10 ROWS ONLY");
        }
        return builder.toString();
    }

}
