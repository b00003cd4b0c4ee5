/*
 * Tests UnifiedReader on xlsx, xlsm, xls, csv and tsv input. It covers choosing a sheet by name,
 * the error for a missing sheet, moving past a long sheet to the next one, row statistics, numeric
 * styles and date text. The read helper renders every remaining row as "rowNum:cell|cell" so whole
 * sheets compare as lists. The list helper builds the expected list, which equals read's result
 * under List.equals. Each reader is closed with finish once checked.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.essbase.excel.reader.ExcelHandlingUtil;
import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderInterface;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.DBXException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class UnifiedReaderTest {

    static final File DIR = new File("target/test-excel");

    /** Each row as "rowNum:cell|cell|..." with "-" for a missing cell. */
    static List<String> read(UnifiedReader reader) {
        List<String> rows = new ArrayList<String>();
        for (ExcelReaderRow row = reader.getNextRow(); row != null; row = reader.getNextRow()) {
            StringBuilder text = new StringBuilder().append(row.getRowNum()).append(':');
            // Cells are one-based and the loop stops before getLastCellNum. Bob's row has cells
            // only in columns 1 and 2, so its blank When adds no trailing "-".
            for (int i = 1; i < row.getLastCellNum(); i++) {
                ExcelReaderCell cell = row.getCell(i);
                text.append(i > 1 ? "|" : "").append(cell == null || cell.getValue() == null ? "-" : cell.getValue());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void namedSheetOfEachFormatIsRead() throws Exception {
        for (String name : new String[] {"sample.xlsx", "sample.xlsm"}) {
            // Three Filler rows come first, and naming the sheet Data skips them.
            UnifiedReader reader = new UnifiedReader(Workbooks.sample(new File(DIR, name), 3).getPath(), false, "Data");
            assertEquals(name, "Data", reader.getSheetName());
            // In both XML formats 10 reads as "10.0", dates as yyyy-mm-dd, and the text "1,234" as
            // written; the row with no Name shows "-".
            assertEquals(name, list("0:Name|Qty|When", "1:Ann|10.0|2024-01-15", "2:Bob|2.5", "3:-|1,234|2024-02-01"), read(reader));
            reader.finish();
        }
        UnifiedReader xls = new UnifiedReader(Workbooks.sample(new File(DIR, "sample.xls"), 3).getPath(), false, "Data");
        assertEquals("Data", xls.getSheetName());
        ExcelReaderInterface direct = ExcelHandlingUtil.getExcelReaderByFileType(new File(DIR, "sample.xlsx").getPath(), "Data");
        assertEquals("Data", direct.getSheetName());
        direct.finish();
        try {
            // The lookup fails with a DBXException whose message names the sheet that was asked
            // for.
            ExcelHandlingUtil.getExcelReaderByFileType(new File(DIR, "sample.xls").getPath(), "Nope");
            fail("a missing sheet was opened");
        } catch (DBXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("requested sheet (Nope)"));
        }
        // The xls reader gives 10 without a decimal part and shows dates as day/month/year with a
        // time.
        assertEquals(list("0:Name|Qty|When", "1:Ann|10|15/01/2024 00:00", "2:Bob|2.5", "3:-|1,234|01/02/2024 00:00"), read(xls));
        xls.finish();

        File csv = new File(DIR, "sample.csv");
        Files.write(csv.toPath(), "Name,Qty\nAnn,10\n\"B, b\",\n".getBytes(StandardCharsets.UTF_8));
        UnifiedReader csvReader = new UnifiedReader(csv.getPath(), false, null);
        // CSV rows are numbered from 1, the quoted comma stays inside "B, b", and the empty last
        // field adds no cell.
        assertEquals(list("1:Name|Qty", "2:Ann|10", "3:B, b"), read(csvReader));
        csvReader.finish();
        File tsv = new File(DIR, "sample.tsv");
        Files.write(tsv.toPath(), "Name\tQty\nAnn\t10\n".getBytes(StandardCharsets.UTF_8));
        UnifiedReader tsvReader = new UnifiedReader(tsv.getPath(), false, null);
        assertEquals(list("1:Name|Qty", "2:Ann|10"), read(tsvReader));
        tsvReader.finish();
    }

    @Test(timeout = 60000)
    public void nextSheetIsReachedPastAFullBuffer() throws Exception {
        // With 2000 Filler rows, only the first is read before switching, so the rest must be got
        // past.
        UnifiedReader reader = new UnifiedReader(Workbooks.sample(new File(DIR, "long.xlsx"), 2000).getPath(), false, null);
        assertEquals("Filler", reader.getSheetName());
        assertEquals("f0", reader.getNextRow().getCell(1).getValue());
        assertTrue(reader.getNextSheet());
        assertEquals("Data", reader.getSheetName());
        assertEquals("Name", reader.getNextRow().getCell(1).getValue());
        reader.finish();
    }

    @Test
    public void metadataFirstGivesRowStatisticsAndCounts() throws Exception {
        UnifiedReader reader = new UnifiedReader(Workbooks.sample(new File(DIR, "stats.xlsx"), 1).getPath(), true, "Data");
        // three rows reach column C (index 2), one only column B
        assertEquals(3, reader.getRowCellCountStatistics()[2]);
        assertEquals(1, reader.getRowCellCountStatistics()[1]);
        assertEquals(3, reader.getLastRowNumber());
        // The last row number is 3 and the four rows are the header plus three data rows.
        assertEquals(4, read(reader).size());
        reader.finish();
    }

    @Test
    public void xlsTimesAndNumericTextAreRead() throws Exception {
        Workbook wb = Workbooks.create("times.xls");
        Sheet sheet = wb.createSheet("T");
        Workbooks.row(sheet, 3, Workbooks.day(2024, 3, 5, 14, 30), "1,234");
        // This changes the date style that Workbooks.row set, adding a time to the format.
        sheet.getRow(3).getCell(0).getCellStyle().setDataFormat(
                wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
        UnifiedReader reader = new UnifiedReader(Workbooks.save(wb, new File(DIR, "times.xls")).getPath(), false, "T");
        ExcelReaderRow row = reader.getNextRow();
        // The xls reader prints its own day/month/year hour:minute form rather than the cell's
        // format.
        assertEquals("05/03/2024 14:30", row.getCell(1).getValue());
        // The text "1,234" comes back as the number 1234.
        assertEquals(ExcelReaderCell.ERCellType.NUMERIC, row.getCell(2).getCellType());
        assertEquals(1234.0, row.getCell(2).getNumericCellValue(), 0);
        // Only zero-based row 3 exists, so a single row is returned before null.
        assertNull(reader.getNextRow());
        assertEquals(3, reader.getLastRowNumber());
        reader.finish();
    }

    @Test(timeout = 60000)
    public void wideRowsCellStylesAndStatisticsOfEachSheet() throws Exception {
        Workbook wb = Workbooks.create("wide.xlsx");
        Sheet wide = wb.createSheet("Wide");
        Workbooks.row(wide, 0, 1, 2, 3, 4, 5, 6, 7, 8);
        Workbooks.row(wide, 1, 1.5, 2);
        CellStyle twoPlaces = wb.createCellStyle();
        twoPlaces.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("0.00"));
        wide.getRow(1).getCell(0).setCellStyle(twoPlaces);
        Workbooks.row(wb.createSheet("Narrow"), 0, "x");
        UnifiedReader reader = new UnifiedReader(Workbooks.save(wb, new File(DIR, "wide.xlsx")).getPath(), false, "Wide");
        assertEquals(8, reader.getNextRow().getNumberOfFields());
        ExcelReaderRow second = reader.getNextRow();
        // The "0.00" format gives a numeric style of 2, and the unstyled cell gives 0.
        assertEquals(2, second.getCell(1).getCellNumericStyle());
        assertEquals(0, second.getCell(2).getCellNumericStyle());
        assertNull(reader.getNextRow());
        // Index 7 is column H, which only the eight-value first row reaches.
        assertEquals(1, reader.getStatistics().getRowCellCountStatistics()[7]);
        assertTrue(reader.getNextSheet());
        assertEquals(list("0:x"), read(reader));
        // Narrow's single cell in column A is counted at index 0.
        assertEquals(1, reader.getStatistics().getRowCellCountStatistics()[0]);
        reader.finish();
    }

    static List<String> list(String... rows) {
        List<String> list = new ArrayList<String>();
        for (String r : rows) {
            list.add(r);
        }
        return list;
    }
}
