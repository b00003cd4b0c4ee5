package oracle.essbase.excel.reader;

import java.util.ArrayList;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * A cursor over a workbook. getNextRow walks the current sheet, getNextSheet moves on, and the
 * sheet-level getters answer for whichever sheet is current.
 */
public interface ExcelReaderInterface
{
	public int getNumMergedRegions();

	/**
	 * @return name of current sheet
	 */
	public String getSheetName();

	/**
	 * GeneralDomReader returns null at the end of the sheet, and also for unfilled row slots
	 * before the end.
	 */
	public ExcelReaderRow getNextRow();

	public ArrayList<CellRangeAddress> getMergedRegions();

	public void setDebug(boolean b);

	/**
	 * Go to next sheet (if any). Stays at the current sheet
	 * otherwise.
	 * @return true if next sheet found... false otherwise.
	 */
	public boolean getNextSheet();

	/**
	 * Get number of rows count in current sheet
	 * @return number of rows count in current sheet
	 */
	public int getNumberOfRowsInCurrentSheet();

	/**
	 * Get last row number in current sheet
	 * @return last row number in current sheet
	 */
	public int getLastRowNumber();

	public void setReadMetadataOnly(boolean b);

	/*
	 * return min, max, total number of cells with valid data in a single row
	 * returns:
	 * 	[0] = min cells with values per row
	 * 	[1] = max cells with values per row
	 * 	[2] = total cells with valid values from all rows
	 */
	public int[] getRowCellCountStatistics();

	public void finish() throws Exception;

	public int[] getRowCellFirstStatistics();

	public int[] getRowCellLastStatistics();

	public String getSheetRange();

	/**
	 * GeneralDomReader returns empty lists for this and for getSheetHiddenStatuses.
	 */
	public ArrayList<String> getSheetNames();

	public ArrayList<Boolean> getSheetHiddenStatuses();

	public ExcelReaderRow peekNextRow();

	public int[] getStyleStatistics();

	public SaxExcelStatistics getStatistics();

	public SaxExcelAnalysis getSaxExcelAnalysis();

	public ExcelReaderRow getHeaderRow();

	public int getLastValidRowNumber();

	public int[] getWidthMergeCount();

}
