/*
 * Checks that delimited catalog files can be queried with SQL through DataSourceService. Most
 * tests follow the same order: write the file with TestCatalog.write, save a file connection
 * pointing at it, save a DelimitedFileDataSourceType that names that connection, then run a query.
 * A datasource must be saved after its columns, types, formats and aliases are set, because the
 * query results depend on them. The final test also covers parameter discovery, choosing a
 * datasource type from a connection, and building a preview query.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.rows;
import static oracle.essbase.ds.TestCatalog.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.constants.ResultTypeEnum;
import oracle.essbase.ds.resultset.QueryParamsInfo;

import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;

import org.junit.Test;

public class FileQueryTest {

    /**
     * Builds an unsaved delimited datasource. The delimiter is given by name, such as "Comma" or
     * "Tab", not as the character itself. endRow is a Long, so callers can pass null, while
     * headerRow and startRow are plain longs.
     */
    static DelimitedFileDataSourceType delimited(String name, String connection, String delimiter, long headerRow,
                                                 long startRow, Long endRow) {
        DelimitedFileDataSourceType ds = new DelimitedFileDataSourceType();
        ds.setName(name);
        ds.setType(DatasourceTypes.DELIMITEDFILE);
        ds.setConnection(connection);
        ds.setDelimeter(delimiter);
        ds.setHeaderRow(headerRow);
        ds.setStartRow(startRow);
        ds.setEndRow(endRow);
        return ds;
    }

    @Test
    public void delimitedFileIsQueriedWithSql() throws Exception {
        write("/shared/files/sales.csv", "Region,Amount,Day\nEast,10.5,15/01/2024\nWest,20,16/01/2024\nNorth,7,17/01/2024\n");
        DataSourceService.saveConnection(null, fileConnection("salesfile", "/shared/files/sales.csv"), true);
        DelimitedFileDataSourceType ds = delimited("sales", "salesfile", "Comma", 1, 1, null);
        // Columns are indexed from 0 in the order given, which is why index 2 on the next line is
        // the Day column.
        ds.setColumns(columns(0, "Region", ColumnTypeType.STRING, "Amount", ColumnTypeType.DOUBLE, "Day", ColumnTypeType.DATE));
        ColumnType day = ds.getColumns().getColumn().get(2);
        // The DATE column is parsed with this pattern, so "15/01/2024" must come back as
        // "2024-01-15"; without it the dd/MM order in the file would not match.
        day.setFormat("dd/MM/yyyy");
        DataSourceService.saveDatasource(null, ds, true);

        // DOUBLE columns are returned in Java double form, so "20" in the file comes back as
        // "20.0" and "7" as "7.0", while 10.5 stays "10.5".
        assertEquals(Arrays.asList(Arrays.asList("East", "10.5", "2024-01-15"), Arrays.asList("West", "20.0", "2024-01-16"),
                Arrays.asList("North", "7.0", "2024-01-17")), rows("SELECT * FROM sales"));
        // Amount > 10 keeps East (10.5) and West (20), and Region <> 'East' then drops East,
        // leaving only West with its date in ISO form.
        assertEquals(Arrays.asList(Arrays.asList("West", "2024-01-16")),
                rows("SELECT Region, Day FROM sales WHERE Amount > 10 AND Region <> 'East'"));
    }

    @Test
    public void csvResultsComeInPagesOfAStream() throws Exception {
        write("/shared/files/nums.tsv", "n\tsq\n1\t1\n2\t4\n3\t9\n4\t16\n5\t25\n");
        DataSourceService.saveConnection(null, fileConnection("numsfile", "/shared/files/nums.tsv"), true);
        DelimitedFileDataSourceType ds = delimited("nums", "numsfile", "Tab", 1, 1, null);
        ds.setColumns(columns(0, "n", ColumnTypeType.DOUBLE, "sq", ColumnTypeType.STRING));
        DataSourceService.saveDatasource(null, ds, true);

        QueryBean bean = new QueryBean();
        bean.setQuery("SELECT n, sq FROM nums ORDER BY n");
        bean.setResultType(ResultTypeEnum.CSV);
        // A page size of 2 over the file's 5 data rows gives pages of 2, 2 and 1 rows under one
        // stream id.
        bean.setPageSize(2);
        bean.setStreamId("stream-1");
        // The first call on a new stream returns the column names, upper-cased as "N" and "SQ",
        // and no page is read from it.
        Results first = DataSourceService.executeQuery(bean);
        assertEquals("N", first.getColumns().get(0).getName());
        assertEquals("SQ", first.getColumns().get(1).getName());
        // Each later call with the same bean and stream id returns the next page. n is DOUBLE, so
        // it prints as "1.0", while sq is STRING and keeps "1".
        assertEquals("1.0,1\n2.0,4\n", DataSourceService.executeQuery(bean).getCsvResult());
        assertEquals("3.0,9\n4.0,16\n", DataSourceService.executeQuery(bean).getCsvResult());
        // The last page holds the single row left over, 5 rows minus the 4 already returned.
        assertEquals("5.0,25\n", DataSourceService.executeQuery(bean).getCsvResult());

        // A new stream id starts over from the first row. A page size of -1 returns every row in
        // one page, and the tab delimiter replaces the comma in the CSV text.
        bean.setStreamId("stream-all");
        bean.setPageSize(-1);
        bean.setDelimiter('\t');
        // This first call on the new stream returns the columns, as on the first stream, so its
        // result is not checked.
        DataSourceService.executeQuery(bean);
        assertEquals("1.0\t1\n2.0\t4\n3.0\t9\n4.0\t16\n5.0\t25\n", DataSourceService.executeQuery(bean).getCsvResult());
    }

    @Test
    public void sourceColumnsComeFromTheHeaderRowOrAreGenerated() throws Exception {
        write("/shared/files/cols.csv", "First Name;Year;amount\nAnn;2020;3\n");
        FileConnectionType conn = fileConnection("colsfile", "/shared/files/cols.csv");
        Map<String, Object> params = new HashMap<String, Object>();
        // "Custom" takes the actual separator from customDelimiter, here ";".
        params.put("delimeter", "Custom");
        params.put("customDelimiter", ";");
        params.put("headerRow", 1L);
        List<String> names = new ArrayList<String>();
        for (ColumnType c : DataSourceService.getSourceColumns(conn, params)) {
            names.add(c.getName() + "@" + c.getIndex());
        }
        // Each name is paired with its zero-based position. "First Name" and "Year" are expected
        // in double quotes, while "amount" is expected without them.
        assertEquals(Arrays.asList("\"First Name\"@0", "\"Year\"@1", "amount@2"), names);

        // A header row of 0 means no header, so names are generated as Column plus the index, and
        // the first file line is not used for names.
        params.put("headerRow", 0L);
        names.clear();
        for (ColumnType c : DataSourceService.getSourceColumns(conn, params)) {
            names.add(c.getName());
        }
        assertEquals(Arrays.asList("Column0", "Column1", "Column2"), names);

        // Leaving headerRow out gives the same generated names as 0.
        params.remove("headerRow");
        names.clear();
        for (ColumnType c : DataSourceService.getSourceColumns(conn, params)) {
            names.add(c.getName());
        }
        assertEquals(Arrays.asList("Column0", "Column1", "Column2"), names);
    }

    @Test
    public void queryParamsConnectionTypesAndPreviewQuery() throws Exception {
        List<QueryParamsInfo> params = DataSourceService.getQueryParamsInfo("SELECT * FROM t WHERE a = ? AND b > ?");
        assertEquals(2, params.size());
        // Parameters are numbered from 1 in the order their "?" marks appear, so the second one is
        // named Param2 with index 2.
        assertEquals("Param2", params.get(1).getName());
        assertEquals(2, params.get(1).getIndex());
        // A query without any "?" gives null, not an empty list.
        assertNull(DataSourceService.getQueryParamsInfo("SELECT 1 FROM t"));

        // The .xlsx file is empty, so the EXCELFILE result below is reached without readable
        // workbook content. A connection to its folder gives TEMPLATE instead.
        write("/applications/Preview/folder/t.xlsx", "");
        write("/applications/Preview/people.csv", "name,age\nAnn,30\nBob,41\n");
        assertEquals(DatasourceTypes.TEMPLATE, DataSourceService.getDatasourceTypeFromConnection(
                fileConnection("f", "/applications/Preview/folder")));
        assertEquals(DatasourceTypes.EXCELFILE, DataSourceService.getDatasourceTypeFromConnection(
                fileConnection("f", "/applications/Preview/folder/t.xlsx")));
        // The connection is saved under the application "Preview", and the lookup on the next line
        // uses the application and connection names instead of a connection object.
        DataSourceService.saveConnection("Preview", fileConnection("people", "/applications/Preview/people.csv"), true);
        assertEquals(DatasourceTypes.DELIMITEDFILE, DataSourceService.getDatasourceTypeFromConnection("Preview", "people"));

        // The connection is referenced as "Preview.people", qualified by its application name.
        DelimitedFileDataSourceType ds = delimited("people", "Preview.people", "Comma", 1, 1, null);
        ds.setColumns(columns(0, "name", ColumnTypeType.STRING, "age", ColumnTypeType.DOUBLE));
        ds.getColumns().getColumn().get(1).setAlias("Age in years");
        DataSourceService.saveDatasource("Preview", ds, true);
        // The generated preview SQL is run as an ordinary query, so the column alias set above
        // must come through as the result column's name.
        String preview = DataSourceService.getPreviewQuery("Preview", ds.getColumns(), "people");
        QueryBean bean = new QueryBean();
        bean.setQuery(preview);
        bean.setResultType(ResultTypeEnum.ARRAY);
        Results results = DataSourceService.executeQuery(bean);
        assertEquals("Age in years", results.getColumns().get(1).getName());
        // Data index 1 is Bob, the second data row, so the header line is not among the data. age
        // is DOUBLE, so 41 comes back as "41.0".
        assertEquals(Arrays.asList("Bob", "41.0"), results.getData().get(1).getRowElements());
    }
}
