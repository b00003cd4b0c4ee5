/*
 * Tests file data sources read from workbooks: plain sheets built by excelSource, and template
 * folders built by template, whose workbooks are read together with header cells and system
 * columns. Some tests also put delimited files beside them. Workbooks are built through Workbooks:
 * form writes a Form sheet with a Region header cell above an Item and Qty table, and sheet writes
 * a Data sheet row by row. The tests cover column discovery, row ranges, skipped columns, date
 * formats, generated names for empty header cells and results past a sheet's end. Sources are
 * saved and then read back through TestCatalog.rows.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.root;
import static oracle.essbase.ds.TestCatalog.rows;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;
import oracle.essbase.ds.datasource.ExcelFileDataSourceType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.HeaderType;
import oracle.essbase.ds.datasource.HeadersType;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.excel.Workbooks;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class ExcelSourcesTest {

    /**
     * Builds a plain sheet source on sheet Data with header row 1 and start row 1, leaving the end
     * row and columns to the caller; template sets the same fields, so one loop below can
     * configure both kinds.
     */
    static ExcelFileDataSourceType excelSource(String name, String connection) {
        ExcelFileDataSourceType ds = new ExcelFileDataSourceType();
        ds.setName(name);
        ds.setType(DatasourceTypes.EXCELFILE);
        ds.setConnection(connection);
        ds.setSheet("Data");
        ds.setHeaderRow(1L);
        ds.setStartRow(1L);
        return ds;
    }

    @Test
    public void excelSheetIsQueriedForXlsxAndXls() throws Exception {
        // The same steps run for an .xlsx and an .xls workbook, each with its own connection and
        // data source in application Books, so both formats must give identical columns and rows.
        for (String ext : new String[] {"xlsx", "xls"}) {
            String path = "/applications/Books/sample." + ext;
            Workbooks.sample(new File(root(), path), 2);
            DataSourceService.saveConnection("Books", fileConnection("book_" + ext, path), true);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sheet", "Data");
            params.put("headerRow", 1L);
            params.put("startRow", 1L);
            // Discovery takes the sheet, header row and start row as parameters and names the
            // columns from the header row.
            List<ColumnType> found = DataSourceService.getSourceColumns("Books", "book_" + ext, params);
            assertEquals(ext, Arrays.asList("Name", "Qty", "When"),
                    Arrays.asList(found.get(0).getName(), found.get(1).getName(), found.get(2).getName()));

            ExcelFileDataSourceType ds = excelSource("sheet_" + ext, "Books.book_" + ext);
            // End row 3 counts the header line, so only the first two data rows, Ann and Bob, are
            // read; sheet column indexes start at 1.
            ds.setEndRow(3L);
            ds.setColumns(columns(1, "Name", ColumnTypeType.STRING, "Qty", ColumnTypeType.DOUBLE));
            DataSourceService.saveDatasource("Books", ds, true);
            assertEquals(ext, Arrays.asList(Arrays.asList("Ann", "10.0"), Arrays.asList("Bob", "2.5")),
                    rows("SELECT * FROM Books.sheet_" + ext));
        }
        // Sheets come back in the order the workbook holds them, Filler before Data.
        assertEquals(Arrays.asList("Filler", "Data"), DataSourceService.getSheets("Books", "book_xlsx"));
    }

    /**
     * Row 0 holds Region and the region value, which puts the value in cell B1. Row 1 holds the
     * Item and Qty headers, and each data array becomes a row from row 2 on, counted from zero.
     */
    static void form(File file, String region, Object[]... data) throws Exception {
        Workbook wb = Workbooks.create(file.getName());
        Sheet sheet = wb.createSheet("Form");
        Workbooks.row(sheet, 0, "Region", region);
        Workbooks.row(sheet, 1, "Item", "Qty");
        for (int i = 0; i < data.length; i++) {
            Workbooks.row(sheet, i + 2, data[i]);
        }
        Workbooks.save(wb, file);
    }

    @Test
    public void templateFolderGivesHeaderCellsRowsAndCatalogDetails() throws Exception {
        File folder = new File(root(), "applications/Forms/inbox");
        form(new File(folder, "a.xlsx"), "East", new Object[] {"pen", 3}, new Object[] {"ink", 4});
        form(new File(folder, "b.xlsx"), "North");
        form(new File(folder, "c.xlsx"), "South");
        form(new File(folder, "d.XLSX"), "West", new Object[] {"cap", 5});
        DataSourceService.saveConnection("Forms", fileConnection("inbox", "/applications/Forms/inbox"), true);
        // A connection to a folder rather than to a single file is typed TEMPLATE.
        assertEquals(DatasourceTypes.TEMPLATE, DataSourceService.getDatasourceTypeFromConnection("Forms", "inbox"));

        HeaderType region = new HeaderType();
        region.setName("Region");
        region.setCell("B1");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sheet", "Form");
        params.put("headerRow", 1L);
        params.put("startRow", 2L);
        // headers is a list of HeaderType, each naming one cell whose value becomes a column.
        params.put("headers", Arrays.asList(region));
        List<ColumnType> found = DataSourceService.getSourceColumns("Forms", "inbox", params);
        StringBuilder names = new StringBuilder();
        for (ColumnType c : found) {
            names.append(c.getName()).append('@').append(c.getIndex()).append(' ');
        }
        // Header-cell columns come first, then the table's columns, then SYS_USER and
        // SYS_TIMESTAMP, indexed from 1 in that order.
        assertEquals("Region@1 Item@2 Qty@3 SYS_USER@4 SYS_TIMESTAMP@5 ", names.toString());

        TemplateDataSourceType ds = new TemplateDataSourceType();
        ds.setName("forms");
        ds.setType(DatasourceTypes.TEMPLATE);
        ds.setConnection("Forms.inbox");
        ds.setSheet("Form");
        ds.setHeaderRow(1L);
        ds.setStartRow(2L);
        ds.setHeaders(new HeadersType());
        ds.getHeaders().getHeader().add(region);
        ds.setColumns(new ColumnsType());
        ds.getColumns().getColumn().addAll(found);
        // Index 2 in the list is Qty, set to DOUBLE so that its values read as 3.0 and so on.
        ds.getColumns().getColumn().get(2).setType(ColumnTypeType.DOUBLE);
        DataSourceService.saveDatasource("Forms", ds, true);

        File a = new File(folder, "a.xlsx");
        String owner = Files.getOwner(a.toPath()).getName();
        // Only a.xlsx and d.XLSX have data rows, so b and c add nothing, and the upper-case
        // extension is still read. Each row carries its file's Region cell, and SYS_USER is the
        // file owner. The expected order puts a.xlsx's rows first.
        assertEquals(Arrays.asList(Arrays.asList("East", "pen", "3.0", owner), Arrays.asList("East", "ink", "4.0", owner),
                Arrays.asList("West", "cap", "5.0", owner)),
                rows("SELECT Region, Item, Qty, SYS_USER FROM Forms.forms"));
        // SYS_TIMESTAMP of the first row is the last-modified time of a.xlsx, rendered as a
        // java.sql.Timestamp string.
        assertEquals(new Timestamp(a.lastModified()).toString(),
                rows("SELECT SYS_TIMESTAMP FROM Forms.forms").get(0).get(0));

        // The copy is saved under a new name in the same application and must read exactly the
        // same rows.
        DataSourceType copy = DataSourceService.copyDatasource(ds);
        copy.setName("forms_copy");
        DataSourceService.saveDatasource("Forms", copy, true);
        assertEquals(rows("SELECT * FROM Forms.forms"), rows("SELECT * FROM Forms.forms_copy"));

        // A template over an empty folder gives a view with no rows rather than an error.
        new File(root(), "applications/Forms/empty").mkdirs();
        DataSourceService.saveConnection("Forms", fileConnection("empty", "/applications/Forms/empty"), true);
        copy.setName("forms_empty");
        copy.setConnection("Forms.empty");
        DataSourceService.saveDatasource("Forms", copy, true);
        assertEquals(0, rows("SELECT * FROM Forms.forms_empty").size());
    }

    /** A workbook with a sheet "Data" of the given rows; a null row is left out. */
    static File sheet(File file, Object[]... data) throws Exception {
        Workbook wb = Workbooks.create(file.getName());
        Sheet sheet = wb.createSheet("Data");
        // Array position i becomes sheet row i, counted from zero, so a null entry leaves that row
        // absent while later rows keep their positions.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != null) {
                Workbooks.row(sheet, i, data[i]);
            }
        }
        return Workbooks.save(wb, file);
    }

    /**
     * Unlike excelSource, this takes the header and start rows and starts an empty header-cell
     * list that callers add to; header row 0 means no header row, as the later tests show by
     * reading the header line as data.
     */
    static TemplateDataSourceType template(String name, String connection, long headerRow, long startRow) {
        TemplateDataSourceType ds = new TemplateDataSourceType();
        ds.setName(name);
        ds.setType(DatasourceTypes.TEMPLATE);
        ds.setConnection(connection);
        ds.setSheet("Data");
        ds.setHeaderRow(headerRow);
        ds.setStartRow(startRow);
        ds.setHeaders(new HeadersType());
        return ds;
    }

    @Test
    public void endRowAndLeftOutColumnsAgreeOnEveryFileSource() throws Exception {
        TestCatalog.write("/applications/KvApp/kv.csv", "k,x,v\nr1,x1,v1\nr2,x2,v2\nr3,x3,v3\nr4,x4,v4\n");
        sheet(new File(root(), "applications/KvApp/kv.xlsx"), new Object[] {"k", "x", "v"}, new Object[] {"r1", "x1", "v1"},
                new Object[] {"r2", "x2", "v2"}, new Object[] {"r3", "x3", "v3"}, new Object[] {"r4", "x4", "v4"});
        DataSourceService.saveConnection("KvApp", fileConnection("kvcsv", "/applications/KvApp/kv.csv"), true);
        DataSourceService.saveConnection("KvApp", fileConnection("kvxlsx", "/applications/KvApp/kv.xlsx"), true);
        // Delimited column indexes count from 0, so putting v at 2 skips x; the sheet sources
        // below count from 1 and use 3 for the same column.
        DelimitedFileDataSourceType csv = FileQueryTest.delimited("kv_csv", "KvApp.kvcsv", "Comma", 1, 1, 3L);
        csv.setColumns(columns(0, "k", ColumnTypeType.STRING, "v", ColumnTypeType.STRING));
        csv.getColumns().getColumn().get(1).setIndex(2);
        ExcelFileDataSourceType excel = excelSource("kv_xlsx", "KvApp.kvxlsx");
        TemplateDataSourceType template = template("kv_tpl", "KvApp.kvxlsx", 1, 1);
        for (ExcelFileDataSourceType ds : new ExcelFileDataSourceType[] {excel, template}) {
            // End row 3 counts the header line, so each of the three sources must return r1 and r2
            // only, dropping r3 and r4.
            ds.setEndRow(3L);
            ds.setColumns(columns(1, "k", ColumnTypeType.STRING, "v", ColumnTypeType.STRING));
            ds.getColumns().getColumn().get(1).setIndex(3);
        }
        for (DataSourceType ds : new DataSourceType[] {csv, excel, template}) {
            DataSourceService.saveDatasource("KvApp", ds, true);
            assertEquals(ds.getName(), Arrays.asList(Arrays.asList("r1", "v1"), Arrays.asList("r2", "v2")),
                    rows("SELECT k, v FROM KvApp." + ds.getName()));
        }
    }

    @Test
    public void rowsAboveTheTableAreSkippedByNumberAndScannedForHeaders() throws Exception {
        // The sheet holds Report, an absent row, the k and v header, then r1 and r2.
        sheet(new File(root(), "applications/Above/title.xlsx"), new Object[] {"Report"}, null, new Object[] {"k", "v"},
                new Object[] {"r1", "v1"}, new Object[] {"r2", "v2"});
        DataSourceService.saveConnection("Above", fileConnection("title", "/applications/Above/title.xlsx"), true);
        ExcelFileDataSourceType excel = excelSource("below_empty", "Above.title");
        // With start row 3, the k and v row serves as the header and r1 and r2 are the data, so
        // the title and the absent row above are skipped.
        excel.setStartRow(3L);
        excel.setColumns(columns(1, "k", ColumnTypeType.STRING, "v", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Above", excel, true);
        assertEquals(Arrays.asList(Arrays.asList("r1", "v1"), Arrays.asList("r2", "v2")), rows("SELECT * FROM Above.below_empty"));
        // Header row 0 means no header: from start row 3 the k and v row itself comes back as
        // data, and the end row stops after r1.
        TemplateDataSourceType plain = template("plain_below_empty", "Above.title", 0, 3);
        plain.setEndRow(3L);
        plain.setColumns(columns(1, "k", ColumnTypeType.STRING, "v", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Above", plain, true);
        assertEquals(Arrays.asList(Arrays.asList("k", "v"), Arrays.asList("r1", "v1")), rows("SELECT * FROM Above.plain_below_empty"));

        sheet(new File(root(), "applications/Above/form.xlsx"), new Object[] {"Region", "East"}, new Object[] {"pen", 3},
                new Object[] {"ink", 4});
        DataSourceService.saveConnection("Above", fileConnection("form", "/applications/Above/form.xlsx"), true);
        HeaderType region = new HeaderType();
        region.setName("Region");
        region.setCell("B1");
        // Region comes from cell B1 although the table starts at row 2, so header cells are read
        // outside the table's rows.
        TemplateDataSourceType headed = template("header_above", "Above.form", 0, 2);
        headed.getHeaders().getHeader().add(region);
        // Index 1 is the header cell and index 2 the table's first column, matching the discovery
        // order seen earlier.
        headed.setColumns(columns(1, "Region", ColumnTypeType.STRING, "Item", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Above", headed, true);
        assertEquals(Arrays.asList(Arrays.asList("East", "pen"), Arrays.asList("East", "ink")),
                rows("SELECT * FROM Above.header_above"));

        TemplateDataSourceType fromFirst = template("from_first", "Above.form", 0, 1);
        fromFirst.getHeaders().getHeader().add(region);
        // Only index 2, the table's first column, is kept; with start row 1 and no header row, the
        // label in A1 comes back as a data row before pen and ink.
        fromFirst.setColumns(columns(2, "Item", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Above", fromFirst, true);
        assertEquals(Arrays.asList(Arrays.asList("Region"), Arrays.asList("pen"), Arrays.asList("ink")),
                rows("SELECT * FROM Above.from_first"));
    }

    @Test
    public void datesParseWithTheColumnFormatOnEveryFileSource() throws Exception {
        TestCatalog.write("/applications/Dates/orders.csv", "Order Date,n\n2024-01-15,1\n");
        DataSourceService.saveConnection("Dates", fileConnection("orderscsv", "/applications/Dates/orders.csv"), true);
        DelimitedFileDataSourceType csv = FileQueryTest.delimited("orders_csv", "Dates.orderscsv", "Comma", 1, 1, null);
        // The header Order Date contains a space and is named here in double quotes, at delimited
        // index 0.
        csv.setColumns(columns(0, "\"Order Date\"", ColumnTypeType.DATE));
        Workbooks.sample(new File(root(), "applications/Dates/sample.xlsx"), 0);
        DataSourceService.saveConnection("Dates", fileConnection("sample", "/applications/Dates/sample.xlsx"), true);
        ExcelFileDataSourceType excel = excelSource("orders_xlsx", "Dates.sample");
        TemplateDataSourceType template = template("orders_tpl", "Dates.sample", 1, 1);
        for (ExcelFileDataSourceType ds : new ExcelFileDataSourceType[] {excel, template}) {
            ds.setEndRow(2L);
            ds.setColumns(columns(3, "When", ColumnTypeType.DATE));
        }
        for (DataSourceType ds : new DataSourceType[] {csv, excel, template}) {
            // Each source parses the date with the column's format and must return the same text.
            ds.getColumns().getColumn().get(0).setFormat("yyyy-MM-dd");
            DataSourceService.saveDatasource("Dates", ds, true);
            assertEquals(ds.getName(), Arrays.asList(Arrays.asList("2024-01-15")), rows("SELECT * FROM Dates." + ds.getName()));
        }
    }

    @Test
    public void emptyHeaderCellGetsAGeneratedName() throws Exception {
        // The second header cell is empty; discovery names it Column1 and keeps its index 2, so
        // Qty stays at index 3.
        sheet(new File(root(), "applications/Gaps/gap.xlsx"), new Object[] {"Name", null, "Qty"}, new Object[] {"a", 1, 2});
        DataSourceService.saveConnection("Gaps", fileConnection("gap", "/applications/Gaps/gap.xlsx"), true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sheet", "Data");
        params.put("headerRow", 1L);
        params.put("startRow", 1L);
        StringBuilder names = new StringBuilder();
        for (ColumnType c : DataSourceService.getSourceColumns("Gaps", "gap", params)) {
            names.append(c.getName()).append('@').append(c.getIndex()).append(' ');
        }
        assertEquals("Name@1 Column1@2 Qty@3 ", names.toString());

        // The folder also holds an empty text file that discovery must get past; its workbook has
        // only the header row.
        TestCatalog.write("/applications/Gaps/forms/x.txt", "");
        sheet(new File(root(), "applications/Gaps/forms/gap.xlsx"), new Object[] {"Name", null, "Qty"});
        DataSourceService.saveConnection("Gaps", fileConnection("forms", "/applications/Gaps/forms"), true);
        names.setLength(0);
        for (ColumnType c : DataSourceService.getSourceColumns("Gaps", "forms", params)) {
            names.append(c.getName()).append('@').append(c.getIndex()).append(' ');
        }
        assertEquals("Name@1 Column1@2 Qty@3 SYS_USER@4 SYS_TIMESTAMP@5 ", names.toString());

        // without a start row the table starts on row 1; past the sheet's end only a template's
        // header cells and system columns are left
        params.remove("startRow");
        assertEquals("Qty", DataSourceService.getSourceColumns("Gaps", "gap", params).get(2).getName());
        assertEquals("Qty", DataSourceService.getSourceColumns("Gaps", "forms", params).get(2).getName());
        params.put("startRow", 9L);
        // Start row 9 is past the sheet's last row, so a plain sheet gives null rather than an
        // empty list.
        assertEquals(null, DataSourceService.getSourceColumns("Gaps", "gap", params));
        names.setLength(0);
        for (ColumnType c : DataSourceService.getSourceColumns("Gaps", "forms", params)) {
            names.append(c.getName()).append('@').append(c.getIndex()).append(' ');
        }
        assertEquals("SYS_USER@1 SYS_TIMESTAMP@2 ", names.toString());
    }
}
