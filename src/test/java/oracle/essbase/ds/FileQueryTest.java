package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.rows;
import static oracle.essbase.ds.TestCatalog.write;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;

import org.junit.Test;

public class FileQueryTest {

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
        ds.setColumns(columns(0, "Region", ColumnTypeType.STRING, "Amount", ColumnTypeType.DOUBLE, "Day", ColumnTypeType.DATE));
        ColumnType day = ds.getColumns().getColumn().get(2);
        day.setFormat("dd/MM/yyyy");
        DataSourceService.saveDatasource(null, ds, true);

        assertEquals(Arrays.asList(Arrays.asList("East", "10.5", "2024-01-15"), Arrays.asList("West", "20.0", "2024-01-16"),
                Arrays.asList("North", "7.0", "2024-01-17")), rows("SELECT * FROM sales"));
        assertEquals(Arrays.asList(Arrays.asList("West", "2024-01-16")),
                rows("SELECT Region, Day FROM sales WHERE Amount > 10 AND Region <> 'East'"));
    }
}
