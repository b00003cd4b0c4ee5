/*
 * Runs a query against the Derby connection from DerbyConnectionManager and returns the whole
 * result in memory. The column list comes from the result set metadata, and each row's values are
 * read as strings in column order. The statement, result set and connection are opened and closed
 * within the single call.
 */
package oracle.essbase.ds;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.RuntimeParamsHelper;
import oracle.essbase.ds.manager.DerbyConnectionManager;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.ExceptionUtil;

import org.apache.commons.lang.StringUtils;

public class ResultArrayType implements ResultType {

    @Override
    public Results executeQuery(QueryBean queryBean)
            throws DataSourceException {
        String query = queryBean.getQuery();
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSetMetaData metaData = null;
        ResultsRow resultsRow = null;
        Results results = new Results();

        // A null or empty query returns a fresh Results without touching the database, so its
        // columns and data stay the empty lists set in Results.
        if (StringUtils.isEmpty(query)) {

            return results;
        }

        try {
            connection = DerbyConnectionManager.get();
            statement = connection.createStatement();
            // The bean's parameters are handed to RuntimeParamsHelper before the statement
            // executes, so they are in place when the query runs.
            RuntimeParamsHelper.setParams(queryBean.getParamMap());
            resultSet = statement.executeQuery(query.trim());

            metaData = resultSet.getMetaData();
            int columnNumber = metaData.getColumnCount();
            List<DSColumn> columns = new ArrayList<>();
            for (int i = 0; i < columnNumber; i++) {
                // DSColumn indexes start at 0 while JDBC columns start at 1. For example, the
                // first column is DSColumn(0, name of column 1).
                columns.add(new DSColumn(i, metaData.getColumnName(i + 1)));
            }
            List<ResultsRow> rawResultRows = new ArrayList<>();
            while (resultSet.next()) {
                List<String> rowElements;
                resultsRow = new ResultsRow();
                rowElements = new ArrayList<>();
                for (int i = 0; i < columnNumber; i++) {
                    // getString converts every type to text, and an SQL NULL becomes a null
                    // element in the row.
                    rowElements.add(resultSet.getString(i + 1));
                }
                resultsRow.setRowElements(rowElements);
                rawResultRows.add(resultsRow);
            }

            results.setColumns(columns);
            results.setData(rawResultRows);

        } catch (Exception e) {
            // Any failure while opening, executing or reading is wrapped with the query-error code
            // and passed to ExceptionUtil.logAndThrow.
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_QUERY_ERROR));
        } finally {
            // Closes the result set first, then the statement, and the connection last, in a
            // separate try so that each close failure gets its own error code.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_INVALID_QUERY));
            }
            try {
                DerbyConnectionManager.close(connection);
            } catch (SQLException e) {
                ExceptionUtil
                        .logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR));
            }
        }

        return results;
    }
}
