/*
 * Saves a TEMPLATE datasource over a catalog folder that holds two workbooks with different
 * modification times, then reads it through UnifiedReader. The reader is given names ending in
 * ".essbasesource", optionally with a date range and a user list separated by semicolons. Each
 * expected line is an index, a colon, and the cells joined by "|". Two columns are added to every
 * line: SYS_USER, taken from the file's owner, and SYS_TIMESTAMP, taken from its modification
 * time. Each reader is finished after its rows are checked.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.DataSourceService;
import oracle.essbase.ds.TestCatalog;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.excel.reader.UnifiedReader;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class DataSourceReaderTest {

    /**
     * Writes the header "Item|Qty" at row 0 and one data row per array from row 1.
     */
    static File form(File file, long modified, Object[]... data) throws Exception {
        Workbook wb = Workbooks.create(file.getName());
        Sheet sheet = wb.createSheet("S");
        Workbooks.row(sheet, 0, "Item", "Qty");
        for (int i = 0; i < data.length; i++) {
            Workbooks.row(sheet, i + 1, data[i]);
        }
        Workbooks.save(wb, file);
        // The time is set after saving, because the save itself would replace it with the current
        // time.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void savedDataSourceIsReadAsASheetWithItsFilters() throws Exception {
        File folder = new File(TestCatalog.root(), "shared/drops");
        form(new File(folder, "a_old.xlsx"), java.sql.Timestamp.valueOf("2020-06-01 00:00:00").getTime(), new Object[] {"pen", 3});
        File recent = form(new File(folder, "b_new.xlsx"), java.sql.Timestamp.valueOf("2022-06-01 00:00:00").getTime(),
                new Object[] {"cap", 5});
        DataSourceService.saveConnection(null, TestCatalog.fileConnection("drops", "/shared/drops"), true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sheet", "S");
        params.put("headerRow", 1L);
        params.put("startRow", 1L);
        // headerRow 1 names the columns from the sheet's first row, and these discovered columns
        // become the saved datasource's columns.
        List<ColumnType> columns = DataSourceService.getSourceColumns(null, "drops", params);
        TemplateDataSourceType ds = new TemplateDataSourceType();
        ds.setName("drops");
        ds.setType(DatasourceTypes.TEMPLATE);
        ds.setConnection("drops");
        ds.setSheet("S");
        ds.setHeaderRow(1L);
        ds.setStartRow(1L);
        ds.setColumns(new ColumnsType());
        ds.getColumns().getColumn().addAll(columns);
        DataSourceService.saveDatasource(null, ds, true);
        // The owner is read from the file system, so the expected lines match whichever user runs
        // the test.
        String owner = Files.getOwner(recent.toPath()).getName();

        UnifiedReader all = new UnifiedReader("drops.essbasesource", false, null);
        // Files are listed oldest first. Each timestamp prints in java.sql.Timestamp form, with a
        // trailing ".0".
        assertEquals(Arrays.asList("0:Item|Qty|SYS_USER|SYS_TIMESTAMP", "2:pen|3|" + owner + "|2020-06-01 00:00:00.0",
                "3:cap|5|" + owner + "|2022-06-01 00:00:00.0"), UnifiedReaderTest.read(all));
        all.finish();
        // The range from 2021 to 2023 keeps only b_new.xlsx. The user list is comma-separated and
        // includes the real owner, so that file passes the user filter.
        UnifiedReader filtered = new UnifiedReader("drops;2021-01-01 00:00:00;2023-01-01 00:00:00;nobody," + owner
                + ".essbasesource", false, null);
        assertEquals(Arrays.asList("0:Item|Qty|SYS_USER|SYS_TIMESTAMP", "2:cap|5|" + owner + "|2022-06-01 00:00:00.0"),
                UnifiedReaderTest.read(filtered));
        filtered.finish();
        // An empty upper bound leaves only the lower bound, and an empty lower bound below leaves
        // only the upper one.
        UnifiedReader from = new UnifiedReader("drops;2021-01-01 00:00:00;.essbasesource", false, null);
        assertEquals(Arrays.asList("0:Item|Qty|SYS_USER|SYS_TIMESTAMP", "2:cap|5|" + owner + "|2022-06-01 00:00:00.0"),
                UnifiedReaderTest.read(from));
        from.finish();
        UnifiedReader to = new UnifiedReader("drops;;2021-01-01 00:00:00.essbasesource", false, null);
        assertEquals(Arrays.asList("0:Item|Qty|SYS_USER|SYS_TIMESTAMP", "2:pen|3|" + owner + "|2020-06-01 00:00:00.0"),
                UnifiedReaderTest.read(to));
        to.finish();

        ds.setName("recent_csv");
        // The same datasource is saved again under a second name, and reading it gives the header
        // plus both files' rows.
        DataSourceService.saveDatasource(null, ds, true);
        UnifiedReader named = new UnifiedReader("recent_csv.essbasesource", false, null);
        assertEquals(3, UnifiedReaderTest.read(named).size());
        named.finish();
        // A folder path before the datasource name still gives the same three lines.
        UnifiedReader inFolder = new UnifiedReader("exports.csv/drops.essbasesource", false, null);
        assertEquals(3, UnifiedReaderTest.read(inFolder).size());
        inFolder.finish();
    }
}
