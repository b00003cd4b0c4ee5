package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.essbase.excel.BIExcelToCSV.ExcelToCSV;
import oracle.essbase.excel.BIExcelToCSV.XlsxSaxRawConverterReader;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class ConvertersTest {

    static final File DIR = new File("target/test-convert");

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File table(String name) throws Exception {
        Workbook wb = Workbooks.create(name);
        Sheet sheet = wb.createSheet("Sales");
        Workbooks.row(sheet, 0, "Sales report");
        Workbooks.row(sheet, 2, "Region", "Product", "Units");
        Workbooks.row(sheet, 3, "East", "Cola", 10);
        Workbooks.row(sheet, 4, "West", "Tea", 2.5);
        Workbooks.row(sheet, 5, "North", "Cola", 7);
        wb.createSheet("Other");
        return Workbooks.save(wb, new File(DIR, name));
    }

    @Test
    public void excelSheetIsWrittenAsCsvFlatAndAsReport() throws Exception {
        File xlsx = table("table.xlsx");
        File flat = new File(DIR, "flat.csv");
        new ExcelToCSV(xlsx.getPath(), DIR.getPath(), flat.getPath(), false).convert(true);
        assertEquals("Sales report\nRegion,Product,Units\nEast,Cola,10.0\nWest,Tea,2.5\nNorth,Cola,7.0\n", text(flat));
        File report = new File(DIR, "report.csv");
        new ExcelToCSV(xlsx.getPath(), DIR.getPath(), report.getPath(), true).convert(false);
        assertEquals("Region,Product,Units\nEast,Cola,10.0\nWest,Tea,2.5\nNorth,Cola,7.0\n", text(report));
    }

    @Test
    public void rawConverterWritesCellTextWithMissingCellsInPlace() throws Exception {
        Workbook wb = Workbooks.create("raw.xlsx");
        Sheet sheet = wb.createSheet("First");
        Workbooks.row(sheet, 0, "Name", "Qty", "Note");
        Workbooks.row(sheet, 1, "Ann", 10, "ok");
        Workbooks.row(sheet, 2, "Bob", null, "late");
        Workbooks.row(sheet, 3, null, 2.5, null);
        sheet.setColumnWidth(2, 4000);
        Workbooks.row(wb.createSheet("Second"), 0, "not", "read");
        File raw = Workbooks.save(wb, new File(DIR, "raw.xlsx"));
        File csv = new File(DIR, "raw.csv");
        XlsxSaxRawConverterReader reader = new XlsxSaxRawConverterReader(raw.getPath(), csv.getPath());
        reader.finish();
        assertEquals("Name,Qty,Note\nAnn,10.0,ok\nBob,,late\n,2.5\n", text(csv));
    }
}
