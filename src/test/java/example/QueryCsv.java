/*
 * Runs from the command line with the CSV path as the first argument and an optional SQL text as
 * the second. It saves the connection before the data source, which refers to it by the name
 * example_file, builds the column list from the file's first row, and then queries the data source
 * by its name as a table, printing each row joined with commas.
 */
package example;

import java.io.File;
import java.util.Collections;
import java.util.List;

import oracle.essbase.ds.DataSourceService;
import oracle.essbase.ds.QueryBean;
import oracle.essbase.ds.ResultsRow;
import oracle.essbase.ds.connection.ConnectionTypes;
import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.constants.ResultTypeEnum;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;

/** Saves a file connection and a delimited data source over a CSV file, then prints a SELECT over it. */
public class QueryCsv {

    public static void main(String[] args) throws Exception {
        FileConnectionType conn = new FileConnectionType();
        conn.setName("example_file");
        conn.setType(ConnectionTypes.FILE);
        conn.setPath(new File(args[0]).getAbsolutePath());
        DataSourceService.saveConnection(null, conn, true);

        DelimitedFileDataSourceType ds = new DelimitedFileDataSourceType();
        ds.setName("example");
        ds.setType(DatasourceTypes.DELIMITEDFILE);
        ds.setConnection("example_file");
        ds.setHeaderRow(1L);
        ds.setStartRow(1L);
        // The header row number is passed in the parameter map as a Long, matching the value given
        // to setHeaderRow.
        List<ColumnType> columns = DataSourceService.getSourceColumns(conn, Collections.singletonMap("headerRow", (Object) 1L));
        ds.setColumns(new ColumnsType());
        ds.getColumns().getColumn().addAll(columns);
        DataSourceService.saveDatasource(null, ds, true);

        QueryBean query = new QueryBean();
        // Without a second argument the query selects every column of the data source named
        // example.
        query.setQuery(args.length > 1 ? args[1] : "SELECT * FROM example");
        query.setResultType(ResultTypeEnum.ARRAY);
        for (ResultsRow row : DataSourceService.executeQuery(query).getData()) {
            System.out.println(String.join(",", row.getRowElements()));
        }
    }
}
