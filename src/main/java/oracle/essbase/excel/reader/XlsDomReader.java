/*
 * Exposes a legacy .xls workbook, loaded whole through HSSF, via the shared DOM reader base class,
 * which walks the rows and sheets. Each instance creates its own analysis and statistics objects,
 * so callers such as UnifiedReader get non-null ones from getStatistics and getSaxExcelAnalysis.
 * Sheet range, peeking, per-row statistics and width-merge counts all return null here.
 */
package oracle.essbase.excel.reader;

import java.io.FileInputStream;
import java.io.IOException;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class XlsDomReader extends GeneralDomReader {

    private SaxExcelStatistics saxExcelStatistics;
    private SaxExcelAnalysis saxExcelAnalysis;

    public XlsDomReader(String filePath) throws IOException {
        super(new HSSFWorkbook(new FileInputStream(filePath)));
        saxExcelAnalysis = new SaxExcelAnalysis(true);
        saxExcelStatistics = new SaxExcelStatistics();
    }

    /**
     * Same as the other constructor, but the requested sheet name is handed to the base class.
     */
    public XlsDomReader(String filePath, String sheetName) throws IOException {
        super(new HSSFWorkbook(new FileInputStream(filePath)), sheetName);

        saxExcelAnalysis = new SaxExcelAnalysis(true);
        saxExcelStatistics = new SaxExcelStatistics();
    }

    

	@Override
	public void setReadMetadataOnly(boolean readMetadataOnly) {
	}

	@Override
	public void finish() throws Exception {
	}

	/**
	 * UnifiedReader takes its per-row statistics from the object returned by getStatistics, not
	 * from these overrides.
	 */
	@Override
	public int[] getRowCellCountStatistics() {
		// Statistics not initialized
		return null;
	}

	@Override
	public int[] getRowCellFirstStatistics() {
		// Statistics not initialized
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics() {
		// Statistics not initialized
		return null;
	}

	/**
	 * When no metadata range was stored, UnifiedReader.getSheetRange falls back to this reader, so
	 * .xls files yield null there.
	 */
	@Override
	public String getSheetRange() {
		// No sheet range in XLS file
		return null;
	}

	@Override
	public ExcelReaderRow peekNextRow() {
		// No peek next row
		return null;
	}

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return saxExcelStatistics;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;		
	}

	@Override
	public ExcelReaderRow getHeaderRow() {
		if( saxExcelAnalysis != null )
			return saxExcelAnalysis.getHeaderRow();
		return null;
	}

	@Override
	public int getLastValidRowNumber() {		
		if( saxExcelAnalysis != null )
			return saxExcelAnalysis.getLastValidRowNumber();
		return -1;
		
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}

}
