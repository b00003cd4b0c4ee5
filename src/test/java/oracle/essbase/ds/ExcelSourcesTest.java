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
import oracle.essbase.ds.datasource.ExcelFileDataSourceType;
import oracle.essbase.ds.datasource.HeaderType;
import oracle.essbase.ds.datasource.HeadersType;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.excel.Workbooks;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class ExcelSourcesTest {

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
        for (String ext : new String[] {"xlsx", "xls"}) {
            String path = "/applications/Books/sample." + ext;
            Workbooks.sample(new File(root(), path), 2);
            DataSourceService.saveConnection("Books", fileConnection("book_" + ext, path), true);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sheet", "Data");
            params.put("headerRow", 1L);
            params.put("startRow", 1L);
            List<ColumnType> found = DataSourceService.getSourceColumns("Books", "book_" + ext, params);
            assertEquals(ext, Arrays.asList("Name", "Qty", "When"),
                    Arrays.asList(found.get(0).getName(), found.get(1).getName(), found.get(2).getName()));

            ExcelFileDataSourceType ds = excelSource("sheet_" + ext, "Books.book_" + ext);
            ds.setEndRow(2L);
            ds.setColumns(columns(1, "Name", ColumnTypeType.STRING, "Qty", ColumnTypeType.DOUBLE));
            DataSourceService.saveDatasource("Books", ds, true);
            assertEquals(ext, Arrays.asList(Arrays.asList("Ann", "10.0"), Arrays.asList("Bob", "2.5")),
                    rows("SELECT * FROM Books.sheet_" + ext));
        }
        assertEquals(Arrays.asList("Filler", "Data"), DataSourceService.getSheets("Books", "book_xlsx"));
    }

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
        form(new File(folder, "b.xlsx"), "West", new Object[] {"cap", 5});
        DataSourceService.saveConnection("Forms", fileConnection("inbox", "/applications/Forms/inbox"), true);
        assertEquals(DatasourceTypes.TEMPLATE, DataSourceService.getDatasourceTypeFromConnection("Forms", "inbox"));

        HeaderType region = new HeaderType();
        region.setName("Region");
        region.setCell("B1");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sheet", "Form");
        params.put("headerRow", 1L);
        params.put("startRow", 2L);
        params.put("headers", Arrays.asList(region));
        List<ColumnType> found = DataSourceService.getSourceColumns("Forms", "inbox", params);
        StringBuilder names = new StringBuilder();
        for (ColumnType c : found) {
            names.append(c.getName()).append('@').append(c.getIndex()).append(' ');
        }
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
        ds.getColumns().getColumn().get(2).setType(ColumnTypeType.DOUBLE);
        DataSourceService.saveDatasource("Forms", ds, true);

        File a = new File(folder, "a.xlsx");
        String owner = Files.getOwner(a.toPath()).getName();
        assertEquals(Arrays.asList(Arrays.asList("East", "pen", "3.0", owner), Arrays.asList("East", "ink", "4.0", owner),
                Arrays.asList("West", "cap", "5.0", owner)),
                rows("SELECT Region, Item, Qty, SYS_USER FROM Forms.forms"));
        assertEquals(new Timestamp(a.lastModified()).toString(),
                rows("SELECT SYS_TIMESTAMP FROM Forms.forms").get(0).get(0));
    }
}
