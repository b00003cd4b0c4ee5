/*
 * Exercises the Excel-to-CSV converters: ExcelToCSV in its flat and report layouts, the streaming
 * XlsxSaxRawConverterReader, the line-collecting mode of CSVWriter, and Excel2CSVSplitter. Each
 * test builds a workbook with the Workbooks helper, saves it under DIR, runs a converter and
 * compares the whole output file, read back as UTF-8, with an exact string. Exact comparison means
 * that number formats, empty-cell handling, quoting and line endings are all part of what is
 * checked.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import oracle.essbase.excel.BIExcelToCSV.ExcelToCSV;
import oracle.essbase.excel.BIExcelToCSV.XlsxSaxRawConverterReader;
import oracle.essbase.excel.excel2csv.CSVInfo;
import oracle.essbase.excel.excel2csv.Excel2CSVSplitter;
import oracle.essbase.excel.excel2csv.ExcelInfo;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class ConvertersTest {

    /**
     * Output folder shared by all tests, relative to the working directory. Files written here by
     * one test are overwritten by a later run.
     */
    static final File DIR = new File("target/test-convert");

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a "Sales" sheet with a title at row 0, an empty row 1, headers at row 2 and four data
     * rows. A second, empty sheet named "Other" is added after it.
     */
    static File table(String name) throws Exception {
        Workbook wb = Workbooks.create(name);
        Sheet sheet = wb.createSheet("Sales");
        Workbooks.row(sheet, 0, "Sales report");
        Workbooks.row(sheet, 2, "Region", "Product", "Units");
        Workbooks.row(sheet, 3, "East", "Cola", 10);
        Workbooks.row(sheet, 4, "West", "Tea", 2.5);
        Workbooks.row(sheet, 5, "North", "Cola", 7);
        // The null region leaves the first cell empty, which shows up in the output as a leading
        // comma.
        Workbooks.row(sheet, 6, null, "Tea", -5);
        wb.createSheet("Other");
        File file = Workbooks.save(wb, new File(DIR, name));
        // POI 3.17 writes the dimension one column too wide; Excel writes the cells' own range.
        try (FileSystem zip = FileSystems.newFileSystem(file.toPath(), (ClassLoader) null)) {
            // sheet1.xml is the entry of the first sheet, "Sales". Changes to the zip file system
            // are written into the .xlsx when it closes at the end of the try block.
            Path xml = zip.getPath("xl/worksheets/sheet1.xml");
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            Files.write(xml, text.replace("<dimension ref=\"A1:D7\"/>", "<dimension ref=\"A1:C7\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void excelSheetIsWrittenAsCsvFlatAndAsReport() throws Exception {
        File xlsx = table("table.xlsx");
        File flat = new File(DIR, "flat.csv");
        // In flat mode the title line is kept and the empty row 1 produces no line. Numbers print
        // as doubles, so 10 becomes "10.0".
        new ExcelToCSV(xlsx.getPath(), DIR.getPath(), flat.getPath(), false).convert(true);
        assertEquals("Sales report\nRegion,Product,Units\nEast,Cola,10.0\nWest,Tea,2.5\nNorth,Cola,7.0\n,Tea,-5.0\n", text(flat));
        File report = new File(DIR, "report.csv");
        String expected = "Region,Product,Units\nEast,Cola,10.0\nWest,Tea,2.5\nNorth,Cola,7.0\n,Tea,-5.0\n";
        // With the fourth argument true and convert(false), the title line is dropped and output
        // starts at the header row.
        new ExcelToCSV(xlsx.getPath(), DIR.getPath(), report.getPath(), true).convert(false);
        assertEquals(expected, text(report));
        // The same text is expected with the fourth argument false, so the report layout also
        // follows from passing false to convert.
        new ExcelToCSV(xlsx.getPath(), DIR.getPath(), report.getPath(), false).convert(false);
        assertEquals(expected, text(report));
    }

    @Test
    public void rawConverterWritesCellTextWithMissingCellsInPlace() throws Exception {
        Workbook wb = Workbooks.create("raw.xlsx");
        Sheet sheet = wb.createSheet("First");
        Workbooks.row(sheet, 0, "Name", "Qty", "Note");
        Workbooks.row(sheet, 1, "Ann", 10, "ok");
        Workbooks.row(sheet, 2, "Bob", null, "late");
        // Trailing empty cells produce no fields, so this row is ",2.5". An empty cell at the
        // start or middle of a row keeps its empty field.
        Workbooks.row(sheet, 3, null, 2.5, null);
        // The date cell is written as "2024-01-16", and the boolean set on the next line as
        // "TRUE".
        Workbooks.row(sheet, 4, "Cy", null, Workbooks.day(2024, 1, 16, 0, 0));
        sheet.getRow(4).createCell(1).setCellValue(true);
        Workbooks.row(sheet, 5, null, null, 7);
        sheet.getRow(5).createCell(0).setCellValue(false);
        // An error cell is written as its error text, "#DIV/0!".
        sheet.getRow(5).createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
        Workbooks.row(sheet, 6, "Dee");
        CellStyle styled = wb.createCellStyle();
        styled.setAlignment(HorizontalAlignment.CENTER);
        // A cell that only has a style and no value gives an empty field, so row 6 begins "Dee,,".
        sheet.getRow(6).createCell(1).setCellStyle(styled);
        sheet.getRow(6).createCell(2).setCellFormula("B2*2");
        sheet.getRow(6).createCell(3).setCellFormula("UPPER(A2)");
        // evaluateAll stores the formula results in the file. B2*2 is 10*2 = 20 and UPPER(A2) is
        // "ANN", and the reader writes these stored values.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        sheet.setColumnWidth(2, 4000);
        // Only the first sheet is converted, so this second sheet must not appear in the output.
        Workbooks.row(wb.createSheet("Second"), 0, "not", "read");
        File raw = Workbooks.save(wb, new File(DIR, "raw.xlsx"));
        File csv = new File(DIR, "raw.csv");
        XlsxSaxRawConverterReader reader = new XlsxSaxRawConverterReader(raw.getPath(), csv.getPath());
        reader.finish();
        assertEquals("Name,Qty,Note\nAnn,10,ok\nBob,,late\n,2.5\nCy,TRUE,2024-01-16\nFALSE,#DIV/0!,7\nDee,,20,ANN\n", text(csv));

        // both rows queued at the end of the sheet taken, finish does not wait for another
        XlsxSaxRawConverterReader consumed = new XlsxSaxRawConverterReader(raw.getPath(), csv.getPath());
        assertNull(consumed.getNextRow().cells);
        consumed.getNextRow();
        long start = System.nanoTime();
        consumed.finish();
        // The limit is 30 seconds, in nanoseconds.
        assertTrue(System.nanoTime() - start < 30_000_000_000L);
    }

    @Test
    public void writerCutsCollectedLinesAgainAfterACut() throws Exception {
        DIR.mkdirs();
        File out = new File(DIR, "cut.csv");
        CSVWriter writer = new CSVWriter(out.getPath());
        writer.setColectLines(true);
        for (String value : new String[] {"a", "bc", null, "d", "e", null, "f"}) {
            if (value == null) {
                // Trace of the expected output: "a" and "bc" are gone after the first cut, "d" and
                // "e" remain after the second, and "f" and then "g", written after collecting is
                // turned off, follow them.
                writer.removeUntilLine(1);
                writer.setColectLines(true);
            } else {
                writer.addMemberToCSVString(value);
                writer.writeRow();
            }
        }
        writer.setColectLines(false);
        writer.addMemberToCSVString("g");
        writer.writeRow();
        writer.close();
        assertEquals("d\ne\nf\ng\n", text(out));
    }

    @Test
    public void splitterWritesEachCsvItsColumnsWithDefaultsAndCarriedValues() throws Exception {
        Workbook wb = Workbooks.create("split.xls");
        Sheet sheet = wb.createSheet("S");
        Workbooks.row(sheet, 0, "Region", "Item", "Qty");
        Workbooks.row(sheet, 2, "East", "pen", 3);
        Workbooks.row(sheet, 3, null, "ink", null);
        Workbooks.row(sheet, 4, "West", "cap", 5);
        // Data is taken from row 2 onward, so the header at row 0 and the empty row 1 are not
        // copied.
        File xls = Workbooks.save(wb, new File(DIR, "split.xls"));
        Map<Integer, Boolean> recur = new HashMap<Integer, Boolean>();
        // Column 1 (Region) is carried down. Row 3 has no region, so it takes "East" from the row
        // above.
        recur.put(1, true);
        Map<Integer, String> defaults = new HashMap<Integer, String>();
        // Column 3 (Qty) defaults to "0" when empty. Key -1 is a column that does not exist in the
        // sheet and always yields "2024".
        defaults.put(3, "0");
        defaults.put(-1, "2024");
        File items = new File(DIR, "items.csv");
        File facts = new File(DIR, "facts.csv");
        new Excel2CSVSplitter(new ExcelInfo(xls, "S", 2, -1, null, recur, defaults),
                Arrays.asList(new CSVInfo(items, new int[] {2}), new CSVInfo(facts, new int[] {-1, 1, 3}))).split();
        assertEquals("\"pen\"\r\n\"ink\"\r\n\"cap\"\r\n", text(items));
        // Each field is quoted and each line ends in CRLF. Row 3 becomes "2024","East","0" because
        // it gets both the carried region and the Qty default.
        assertEquals("\"2024\",\"East\",\"3\"\r\n\"2024\",\"East\",\"0\"\r\n\"2024\",\"West\",\"5\"\r\n", text(facts));
    }
}
