/*
 * Serves rows from an in-memory list of sheets through a cursor: currentSheet picks one entry of
 * sheets, and currRow is the list index of the next row that getNextRow returns. Most row and
 * region methods read currentSheet directly, so a sheet must be chosen first, by reset,
 * setSheetByName or getNextSheet. Each of those rewinds currRow to zero when it switches sheet. No
 * method here adds to sheets, so the list must already hold the sheets before reset or navigation.
 * The statistics, analysis and peek methods of the interface return null, -1 or empty lists.
 */
package oracle.essbase.excel.oldreaders;

import java.io.File;
import java.util.ArrayList;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.reader.ExcelReaderInterface;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.ExcelReaderSheet;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.util.CellRangeAddress;

public class GeneralXlsxSaxReader implements ExcelReaderInterface {

	/**
	 * Position in the current sheet's row list, not a spreadsheet row number; rows without cells
	 * may be absent from the list, so the two can differ.
	 */
	protected int currRow = 0;
	protected ArrayList<ExcelReaderSheet> sheets = new ArrayList<ExcelReaderSheet>();
	/**
	 * Stays null until a sheet is selected; every method except getRow dereferences it without a
	 * check.
	 */
	protected ExcelReaderSheet currentSheet = null;

	protected boolean debug = false;

	protected String specificSheet = "";
	protected boolean specificSheetGiven = false;

	protected String sheetName = "";

	protected File xlsxFile;
	protected OPCPackage xlsxPackage = null;
	

	public GeneralXlsxSaxReader() {

	}
	
	public int getNumMergedRegions() {
		return currentSheet.getMergedRegionsCount();
	}
	
	/**
	 * Returns the row at the cursor and then advances it, so a sheet with 3 stored rows yields
	 * list entries 0, 1 and 2, then null on every later call.
	 */
	public ExcelReaderRow getNextRow() {
		if(currRow >= currentSheet.getRowsList().size()) {
			return null;
		}
		ExcelReaderRow row = currentSheet.getRowsList().get(currRow);
		currRow++;
		return row;
	}
	
	public Boolean hasNextRow() {
		if(currRow < currentSheet.getRowsList().size()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * ArrayList.get(0) throws IndexOutOfBoundsException when no sheets are loaded.
	 */
	public void reset() {
		currentSheet = sheets.get(0);
		currRow = 0;
	}
	
	public String getSheetName() {
		return currentSheet.getName();
	}
	
	/**
	 * With a null currentSheet, indexOf gives -1, so a non-empty list moves to the first sheet,
	 * while an empty list gives -1 == -1 and returns false.
	 */
	public boolean getNextSheet() {
		int currentSheetIndex = sheets.indexOf(currentSheet);
		if(currentSheetIndex == sheets.size() - 1) {
			return false;
		} else {
			currentSheet = sheets.get(currentSheetIndex + 1);
			currRow = 0;
			return true;
		}
	}
	
	public ArrayList<CellRangeAddress> getMergedRegions () {
		return currentSheet.getMergedRegions();
	}

	/**
	 * Gives the spreadsheet row number of the last stored row, not a count: rows stored at numbers
	 * 0, 4 and 9 give 9. An empty sheet also gives 0, the same as a sheet whose only row is row 0.
	 */
	public int getLastRowNumber() {
		int rows = getNumberOfRowsInCurrentSheet();
		if(rows == 0) return 0;
		return getRow(rows - 1).getRowNum();
	}
	
	/**
	 * Takes the first sheet whose name matches exactly and case-sensitively; on no match the
	 * selection and cursor stay unchanged.
	 */
	public boolean setSheetByName(String sheetName) {
		for(int i = 0; i < sheets.size(); i++) {
			if(sheets.get(i).getName().equals(sheetName)) {
				currentSheet = sheets.get(i);
				currRow = 0;
				return true;
			}
		}
		return false;
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public int getNumberOfSheets() {
		return sheets.size();
	}

	public int getNumberOfRowsInCurrentSheet() {
		return currentSheet.getRowsList().size();
	}

	/**
	 * The index is a list position, as in getNextRow; the null check covers only the case where no
	 * sheet is selected.
	 */
	public ExcelReaderRow getRow(int index) {
		if (currentSheet == null) {
			return null;
		} else {
			return currentSheet.getListRow(index);
		}
	}

	@Override
	public void setReadMetadataOnly(boolean value) {
		
	}

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public int[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public ExcelReaderRow peekNextRow() {
		return null;
	}

	@Override
	public void finish() throws Exception {
		
		
	}

	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return new ArrayList<Boolean>();
	}
	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return null;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return null;
	}

	@Override
	public ExcelReaderRow getHeaderRow() {
		return null;
	}

	@Override
	public int getLastValidRowNumber() {
		return -1;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}
}
