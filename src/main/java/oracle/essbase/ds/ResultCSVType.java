/*
 * Serves query results as CSV text one page at a time for a stream id kept in the platform
 * Session. The first call for a stream stores a SessionParam holding page size, offset 0, query,
 * parameters and CSV format, and returns only column names. Each later call reads the next page
 * using the stored values, prints it as CSV and advances the stored offset. The JDBC objects and
 * the isNewSession flag are instance fields shared by executeQuery, getSessionParam and
 * setResultSet. getSessionParam must therefore run first to set the flag, and conn must be
 * assigned before setResultSet uses it.
 */
package oracle.essbase.ds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.RuntimeParamsHelper;
import oracle.essbase.ds.manager.DerbyConnectionManager;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.security.session.Session;
import oracle.essbase.platform.util.ExceptionUtil;
import oracle.essbase.platform.util.PlatformSecurityException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ResultCSVType implements ResultType {
    private boolean isNewSession = false;
    private Connection conn = null;
    private ResultSet rs = null;
    private PreparedStatement ps = null;
    private Statement stm = null;
    /**
     * Derby/SQL-standard paging clause appended to the query. Placeholder 1 is the number of rows
     * to skip and placeholder 2 the number of rows to return.
     */
    public static final String OFFSET_LIMIT_QUERY_PART = " offset ? rows fetch first ? rows only";

    private static final String NEW_LINE_SEPARATOR = "\n";

    @Override
    public Results executeQuery(QueryBean queryBean) throws DataSourceException {

        String query = queryBean.getQuery();
        Map<String, Object> paramMap = queryBean.getParamMap();
        Results results = new Results();
        SessionParam sessionParam = null;
        List<DSColumn> columns = null;
        List<ResultsRow> data = null;
        int columnNumber = 0;
        ResultSetMetaData metaData = null;
        StringBuilder builder = null;
        CSVFormat csvFileFormat = null;
        Character delimiter = queryBean.getDelimiter();

        // A null delimiter defaults to comma. Only comma and tab are accepted, mapped to Commons
        // CSV DEFAULT and TDF, both ending records with "\n".
        if (delimiter != null) {
            if (delimiter.charValue() == ',') {
                csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR).withQuote('"');
            } else if (delimiter.charValue() == '\t') {
                csvFileFormat = CSVFormat.TDF.withRecordSeparator(NEW_LINE_SEPARATOR).withQuote('"');
            } else {
                ExceptionUtil.logAndThrow(new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_DELIMITER_ERROR));
            }
        } else {
            csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR).withQuote('"');
        }

        try {

            // On later calls the query, parameters, page size and format all come from the stored
            // SessionParam, so a different query or delimiter in the bean has no effect on an
            // existing stream.
            sessionParam = getSessionParam(queryBean.getPageSize(), queryBean.getStreamId(), query, paramMap, csvFileFormat);

            conn = DerbyConnectionManager.get();

            setResultSet(sessionParam.getPageSize(), sessionParam.getOffset(), sessionParam.getQuery(), sessionParam.getParamMap());

            metaData = rs.getMetaData();
            columnNumber = metaData.getColumnCount();
            builder = new StringBuilder();
            CSVPrinter csvFilePrinter = new CSVPrinter(builder, sessionParam.getCsvFileFormat());
            // A new stream's result set holds at most one row, used only for its metadata. Data is
            // null and csvResult stays null.
            if (isNewSession) {
                columns = new ArrayList<>();
                for (int i = 0; i < columnNumber; i++) {
                    columns.add(new DSColumn(i, metaData.getColumnName(i + 1)));
                }
                results.setColumns(columns);
                results.setData(null);
            } else {
                // print the CSV data
                csvFilePrinter.printRecords(rs);
                results.setCsvResult(builder.toString());
                results.setData(data);
                results.setColumns(null);
                // With page size 100, the first data call reads rows 0-99 and stores offset 100,
                // and the next call reads rows 100-199.
                int newOffset = sessionParam.getOffset() + sessionParam.getPageSize();
                sessionParam.setOffset(newOffset);
            }

            rs.close();

        } catch (PlatformSecurityException e) {
            throw new DataSourceException(e);
        } catch (Exception e) {
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_QUERY_ERROR));
        } finally {
            try {
                if (rs != null) {

                    rs.close();
                }
                if (stm != null) {

                    stm.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException e) {
                ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_INVALID_QUERY));
            }
            try {
                DerbyConnectionManager.close(conn);
            } catch (SQLException e) {
                ExceptionUtil
                        .logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR));
            }

        }

        return results;

    }

    private SessionParam getSessionParam(Integer pageSize, String streamId, final String query, final Map<String, Object> paramMap,
                                         final CSVFormat csvFormat) throws PlatformSecurityException {
        SessionParam sessionParam = null;
        Session session = Session.getSession();
        Object sessionParamObject = session.getAttribute(streamId);

        // An attribute of another type under the same stream id is treated as absent and replaced
        // by a new SessionParam.
        if (sessionParamObject != null && sessionParamObject instanceof SessionParam) {
            sessionParam = (SessionParam) sessionParamObject;
            isNewSession = false;
        } else {
            sessionParam = new SessionParam(pageSize, 0, query, paramMap, csvFormat);
            session.setAttribute(streamId, sessionParam);
            isNewSession = true;
        }

        return sessionParam;
    }

    private void setResultSet(Integer pageSize, Integer offset, final String query, final Map<String, Object> paramMap)
            throws SQLException {
        RuntimeParamsHelper.setParams(paramMap);

        if (isNewSession) {
            // a new stream only fetches the first row to read the column metadata
            ps = conn.prepareStatement(query + OFFSET_LIMIT_QUERY_PART);
            ps.setInt(1, 0);
            ps.setInt(2, 1);
            rs = ps.executeQuery();
        } else {
            // a page size of -1 fetches all records at once
            if (pageSize.intValue() == -1) {
                stm = conn.createStatement();
                rs = stm.executeQuery(query.trim());

            } else if (pageSize.intValue() > 0) {
                ps = conn.prepareStatement(query + OFFSET_LIMIT_QUERY_PART);
                ps.setInt(1, offset);
                ps.setInt(2, pageSize);
                rs = ps.executeQuery();
            }
        }

    }

}
