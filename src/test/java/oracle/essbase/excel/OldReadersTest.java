/*
 * Builds one two-sheet workbook in both the xlsx and xls formats and checks what each older reader
 * reports for it. For each reader it checks the sheet name, the count of merged regions and the
 * row contents, plus the merged-cell maps and the CSV text that the xls event reader prints. The
 * dump helper flattens any ExcelReaderInterface into one line, so a single equality check covers a
 * whole sheet. Files are written under DIR and read back by path or by stream.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import oracle.essbase.excel.oldreaders.XlsSaxReader;
import oracle.essbase.excel.oldreaders.XlsxDomReader;
import oracle.essbase.excel.oldreaders.XlsxSaxMergedCellsReader;
import oracle.essbase.excel.oldreaders.XlsxSaxReader;
import oracle.essbase.excel.oldreaders.XlsxSaxReaderLowLevel;
import oracle.essbase.excel.reader.ExcelReaderInterface;
import oracle.essbase.excel.reader.ExcelReaderRow;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class OldReadersTest {

    static final File DIR = new File("target/test-old");

    /**
     * Sheet One holds a single "x". Sheet Two has a header, Ann with 10, and Bob with no Qty cell,
     * because a null writes nothing. A3:B3 is merged across Bob's row.
     */
    static File book(String name) throws Exception {
        Workbook wb = Workbooks.create(name);
        Workbooks.row(wb.createSheet("One"), 0, "x");
        Sheet sheet = wb.createSheet("Two");
        Workbooks.row(sheet, 0, "Name", "Qty");
        Workbooks.row(sheet, 1, "Ann", 10);
        Workbooks.row(sheet, 2, "Bob", null);
        sheet.addMergedRegion(CellRangeAddress.valueOf("A3:B3"));
        return Workbooks.save(wb, new File(DIR, name));
    }

    static String dump(ExcelReaderInterface reader) {
        StringBuilder sb = new StringBuilder(reader.getSheetName() + " merged=" + reader.getNumMergedRegions());
        // Reading stops at a null row or at a row with no cell array, so either end signal ends
        // the loop.
        for (ExcelReaderRow row = reader.getNextRow(); row != null && row.cells != null; row = reader.getNextRow()) {
            sb.append(" ").append(row.getRowNum()).append(':');
            // Cells are indexed from column 1 and the array ends at the row's last cell, so Bob's
            // row prints only "Bob" with no trailing "-".
            for (int i = 1; i < row.cells.length; i++) {
                sb.append(i > 1 ? "|" : "").append(row.getCell(i) == null ? "-" : row.getCell(i).getValue());
            }
        }
        return sb.toString();
    }

    @Test
    public void oldReadersGiveRowsAndMergedRegionsOfASheet() throws Exception {
        File xlsx = book("old.xlsx");
        String two = "0:Name|Qty 1:Ann|10 2:Bob";
        // Both readers give the same rows, but only the DOM reader counts the A3:B3 region.
        assertEquals("Two merged=1 " + two, dump(new XlsxDomReader(xlsx.getPath(), "Two")));
        assertEquals("Two merged=0 " + two, dump(new XlsxSaxReader(xlsx.getPath(), "Two")));
        XlsxSaxReaderLowLevel lowLevel = new XlsxSaxReaderLowLevel(xlsx.getPath());
        assertEquals("One merged=0 0:x", dump(lowLevel));
        // Opened without a sheet name, this reader starts at the first sheet, One, and
        // getNextSheet then moves it on to Two.
        assertTrue(lowLevel.getNextSheet());
        // this reader keeps the raw text of numbers
        assertEquals("Two merged=1 " + two.replace("|10 ", "|10.0 "), dump(lowLevel));

        assertEquals("Two merged=1 " + two.replace("|10 ", "|10.0 "), dump(new XlsxSaxReaderLowLevel(xlsx.getPath(), "Two")));
        Workbook flags = Workbooks.create("flags.xlsx");
        // The nulls leave columns A and B without cells, so the boolean and error cells can be
        // created there afterwards.
        Workbooks.row(flags.createSheet("F"), 0, null, null, 7);
        flags.getSheet("F").getRow(0).createCell(0).setCellValue(true);
        flags.getSheet("F").getRow(0).createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
        String flagsPath = Workbooks.save(flags, new File(DIR, "flags.xlsx")).getPath();
        assertEquals("F merged=0 0:TRUE|#DIV/0!|7.0", dump(new XlsxSaxReaderLowLevel(flagsPath)));

        XlsxSaxMergedCellsReader merged = new XlsxSaxMergedCellsReader();
        assertTrue(merged.generateExcelMergedRanges(xlsx.getPath(), 2));
        // B3 lies inside A3:B3 and maps to its region's first cell, A3. Rows are keyed by Excel's
        // one-based number, so Bob's zero-based row 2 appears as 3, and the region spans two
        // columns.
        assertEquals("A3", merged.getExcelMergedRanges().get("B3"));
        assertEquals(Boolean.TRUE, merged.getExcelMergedRows().get(3));
        assertEquals(2, merged.getExcelMergedColumns().size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Opened from a path, the reader names the sheet after the file, "old".
        assertEquals("old", new XlsSaxReader(book("old.xls").getPath(), 2).getSheetName());
        XlsSaxReader fromStream = new XlsSaxReader(new POIFSFileSystem(new FileInputStream(book("old.xls"))), new PrintStream(out, true), 2);
        // Opened from a file system and a print stream, the reader knows no sheet name before
        // process runs. process then prints each sheet as a blank line, then "name [position]:",
        // then one line per row.
        assertEquals(null, fromStream.getSheetName());
        fromStream.process();
        // Text is quoted and numbers are not, and each row has two fields, each followed by a
        // comma. Carriage returns are dropped so the check holds for either line separator.
        assertEquals("\nOne [1]:\n\"x\",,\n\nTwo [2]:\n\"Name\",\"Qty\",\n\"Ann\",10,\n\"Bob\",,\n",
                out.toString().replace("\r", ""));
    }
}
