/*
 * Tests the analysing path of UnifiedReader, chosen by a trailing true argument, together with the
 * BIExcelToCSV helpers, on report-like sheets with a merged title, an empty row, a header, data
 * and a total. It checks where the header is found, the column types, the report width and the
 * last valid row. It also checks merged regions, hidden sheet states, moving to the next sheet,
 * error and boolean text, metadata read straight from the zip, and CSV output. Each test writes
 * its workbook under DIR and reads it back by path.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import oracle.essbase.excel.BIExcelToCSV.XlsxMetaDataFromZip;
import oracle.essbase.excel.BIExcelToCSV.XlsxSaxSmartReaderLowLevelMT;
import oracle.essbase.excel.analysis.ColumnType;
import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.UnifiedReader;

import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class ReportAnalysisTest {

    static final File DIR = new File("target/test-report");

    /** Sheet "Report" (behind a sheet "Cover" if asked): a merged title, a header row, 12 data rows and a total. */
    static File report(String name, boolean cover) throws Exception {
        Workbook wb = Workbooks.create(name);
        if (cover) {
            Workbooks.row(wb.createSheet("Cover"), 0, "cover");
        }
        Sheet sheet = wb.createSheet("Report");
        Workbooks.row(sheet, 0, "Quarterly report");
        sheet.addMergedRegion(CellRangeAddress.valueOf("A1:D1"));
        Workbooks.row(sheet, 2, "Region", "Product", "Units", "Price");
        String[] products = {"Cola", "Tea", "Juice"};
        // Data fills zero-based rows 3 to 14. Units run 10 to 21, summing to 186, and Price steps
        // by 1.25 from 1.25 to 15.0. The first six rows are East.
        for (int i = 0; i < 12; i++) {
            Workbooks.row(sheet, 3 + i, i < 6 ? "East" : "West", products[i % 3], 10 + i, 1.25 * (i + 1));
        }
        // Row 15 stays empty. The null leaves no Product cell, and 186 matches the Units total.
        Workbooks.row(sheet, 16, "Total", null, 186);
        return Workbooks.save(wb, new File(DIR, name));
    }

    @Test
    public void smartReaderFindsHeaderColumnTypesAndLastRow() throws Exception {
        // The plain three-argument form lacks the trailing true, and only this form exposes a
        // SaxExcelAnalysis.
        UnifiedReader reader = new UnifiedReader(report("report.xlsx", true).getPath(), false, "Report", true);
        SaxExcelAnalysis analysis = reader.getSaxExcelAnalysis();
        assertEquals("Region", reader.getHeaderRow().getCell(1).getValue());
        // The header is found at zero-based row 2, below the merged title and the empty row.
        assertEquals(2, reader.getHeaderRow().getRowNum());
        // Row reading still starts at the header, and the next call gives East/Cola, whose Units
        // cell is numeric. Both rows are used up here, so read() begins at row 4.
        assertEquals("Region", reader.getNextRow().getCell(1).getValue());
        assertEquals(ExcelReaderCell.ERCellType.NUMERIC, reader.getNextRow().getCell(3).getCellType());
        List<String> rows = UnifiedReaderTest.read(reader);
        assertEquals("4:East|Tea|11.0|2.5", rows.get(0));
        // The total row shows "-" for its missing Product and ends at Units because it has no
        // Price cell.
        assertEquals("16:Total|-|186.0", rows.get(rows.size() - 1));
        // Fourteen rows are counted, the same number as the header, the 12 data rows and the total
        // together.
        assertEquals(14, reader.getNumberOfRowsInCurrentSheet());
        assertEquals(4, analysis.getReportWidth());
        // The last valid row is the total at zero-based row 16, past the empty row 15.
        assertEquals(16, analysis.getLastValidRowNumber());
        // Slot 0 is unused because columns are one-based. Units holds only whole numbers and Price
        // has fractions such as 1.25, so they come out INTEGER and FLOAT.
        assertEquals(Arrays.asList(null, ColumnType.TEXT, ColumnType.TEXT, ColumnType.INTEGER, ColumnType.FLOAT),
                Arrays.asList(analysis.columnType));
        assertEquals("A1:D1", analysis.getMergeRegions().get(0).formatAsString());
        reader.finish();
    }

    @Test(timeout = 60000)
    public void smartReaderWithMetadataFirstGivesTheRows() throws Exception {
        // The second argument true asks for metadata first. Here the first row returned is the
        // header itself, and the 14 rows match the count above.
        UnifiedReader reader = new UnifiedReader(report("first.xlsx", true).getPath(), true, "Report", true);
        List<String> rows = UnifiedReaderTest.read(reader);
        assertEquals("2:Region|Product|Units|Price", rows.get(0));
        assertEquals(14, rows.size());
        reader.finish();
    }

    @Test(timeout = 60000)
    public void smartReaderTypesTextColumnsAndReadsTheNextSheetAndSheetStates() throws Exception {
        Workbook wb = Workbooks.create("states.xlsx");
        for (String name : new String[] {"Visible", "Hidden", "VeryHidden"}) {
            Sheet codes = wb.createSheet(name);
            Workbooks.row(codes, 0, "Name", "Note", "Code");
            for (int i = 1; i <= 12; i++) {
                // Every sheet has a Code column that is numeric except for "n/a" in rows 4 and 9,
                // and a Note cell that is missing in row 6.
                Workbooks.row(codes, i, "n" + i, i == 6 ? null : "x", i == 4 || i == 9 ? (Object) "n/a" : (Object) (100 + i));
            }
        }
        wb.setSheetHidden(1, Workbook.SHEET_STATE_HIDDEN);
        wb.setSheetHidden(2, Workbook.SHEET_STATE_VERY_HIDDEN);
        String path = Workbooks.save(wb, new File(DIR, "states.xlsx")).getPath();
        UnifiedReader plain = new UnifiedReader(path, false, null);
        // Hidden and very hidden sheets both report true, in workbook order.
        assertEquals(Arrays.asList(false, true, true), plain.getSheetHiddenStatuses());
        plain.finish();

        UnifiedReader reader = new UnifiedReader(path, false, null, true);
        assertEquals(Arrays.asList(false, true, true), reader.getSheetHiddenStatuses());
        // Header plus 12 data rows gives 13.
        assertEquals(13, UnifiedReaderTest.read(reader).size());
        // The two "n/a" texts among ten numbers make the Code column TEXT.
        assertEquals(ColumnType.TEXT, reader.getSaxExcelAnalysis().columnType[3]);
        // The next sheet is the hidden one, and it is still read.
        assertTrue(reader.getNextSheet());
        List<String> rows = UnifiedReaderTest.read(reader);
        // Index 6 is row 6, whose missing Note prints "-" and whose Code is 100+6.
        assertEquals("6:n6|-|106.0", rows.get(6));
        assertEquals(13, rows.size());
        reader.finish();
    }

    @Test(timeout = 60000)
    public void smartReaderKeepsErrorTextAfterABoolean() throws Exception {
        Workbook wb = Workbooks.create("flags.xlsx");
        Sheet sheet = wb.createSheet("F");
        Workbooks.row(sheet, 0, "Flag", "Ratio", "N");
        for (int i = 1; i <= 3; i++) {
            Workbooks.row(sheet, i, null, null, i);
            sheet.getRow(i).createCell(0).setCellValue(true);
            sheet.getRow(i).createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
        }
        UnifiedReader reader = new UnifiedReader(Workbooks.save(wb, new File(DIR, "flags.xlsx")).getPath(), false, "F", true);
        // Index 1 is the first data row after the header. The boolean reads as TRUE and the error
        // cell keeps its text #DIV/0!.
        assertEquals("1:TRUE|#DIV/0!|1.0", UnifiedReaderTest.read(reader).get(1));
        reader.finish();
    }

    @Test
    public void metadataFromZipFindsRowCountAndMergedRegions() throws Exception {
        XlsxMetaDataFromZip meta = new XlsxMetaDataFromZip(report("meta.xlsx", true).getPath(), "Report");
        assertTrue(meta.isSuccessed());
        // Rows 0 through 16 give 17, so the title and the empty row count here, unlike the
        // reader's 14.
        assertEquals(17, meta.getNumberOfRows());
        assertEquals("A1:D1", meta.getMergedRegions().get(0).formatAsString());
        assertEquals(1, meta.getMergedRegions().size());
        // A sheet name that is not in the workbook gives an unsuccessful result rather than an
        // exception; the file is the one written just above.
        assertFalse(new XlsxMetaDataFromZip(new File(DIR, "meta.xlsx").getPath(), "Missing").isSuccessed());
    }

    @Test
    public void smartReaderWritesTheReportRowsAsCsv() throws Exception {
        File csv = new File(DIR, "report.csv");
        // The constructor takes the workbook path and a CSV path, and the CSV is checked after
        // finish returns.
        new XlsxSaxSmartReaderLowLevelMT(report("tocsv.xlsx", false).getPath(), csv.getPath()).finish();
        String text = ConvertersTest.text(csv);
        // The title row is not written, the header comes first, and numbers carry a decimal part
        // such as 10.0.
        assertTrue(text, text.startsWith("Region,Product,Units,Price\nEast,Cola,10.0,1.25\nEast,Tea,11.0,2.5\n"));
        // The total's missing Product gives an empty field, and its missing Price gives no
        // trailing comma.
        assertTrue(text, text.endsWith("West,Juice,21.0,15.0\nTotal,,186.0\n"));
    }
}
