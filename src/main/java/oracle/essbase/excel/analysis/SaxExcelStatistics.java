/*
 * Builds histograms while a sheet's rows and cells are streamed in. Each row adds counts keyed by
 * its header field count, its actual field count, its first cell number and its last cell number,
 * and records the first and last row numbers seen for each header field count. Each cell adds a
 * count for its style id. The six row arrays always grow together by doubling, so any index that
 * fits one of them fits all of them.
 */
package oracle.essbase.excel.analysis;

import java.util.Arrays;

import oracle.essbase.excel.reader.ExcelReaderRow;

public class SaxExcelStatistics {

	private int[] rowCellActualCountStatistics = null;
	private int[] rowCellCountStatistics = null;
	/**
	 * Indexed by header field count; holds the first row number seen with that count, or -1 if
	 * none yet.
	 */
	private int[] rowCellFirstStatistics = null;
	/**
	 * Indexed by header field count; holds the latest row number seen with that count, or 0 before
	 * any.
	 */
	private int[] rowCellLastStatistics = null;
	private int[] rowFirstCellStatistics = null;
	private int[] rowLastCellStatistics = null;
	private int[] styleStatistics = null;
	/**
	 * Largest style id passed to addCellStatistics so far.
	 */
	private int styleSize = 0;
	/**
	 * Largest rowNum passed in so far, not a count of the calls made.
	 */
	private int rowCount = 0;
	
	public SaxExcelStatistics() {
		reSizeStatisticArrays();
		styleStatistics = new int[8];
		// On the first allocation reSizeIntArray returns plain zeros and ignores its fill value,
		// so the -1 "not seen" marker has to be written here.
		Arrays.fill(rowCellFirstStatistics, -1);
	
	}
	
	/**
	 * Null or empty input gives a new array of 8 zeros. Otherwise the length doubles, the old
	 * values are kept and the new half is padded with fill; for example [3,5] with fill -1 becomes
	 * [3,5,-1,-1].
	 */
	private int[] reSizeIntArray(int[] target, int fill) {
		int[] temp = null;
		int offset = 0;
		if (target == null || target.length == 0) {
			temp = new int[8];
		}
		else {
			temp = new int[target.length * 2];
			for (int value : target) {
				temp[offset++] = value;		
			}
			// pad with fill from end of original array to end of new array 
			while (offset < temp.length) {
				temp[offset++] = fill;
			}
		}
		return temp;
	}
	
	public int[] getRowFirstCellStatistics() {
		return rowFirstCellStatistics;
	}

	public int[] getRowLastCellStatistics() {
		return rowLastCellStatistics;
	}

	
	private void reSizeStatisticArrays() {
		rowCellActualCountStatistics = reSizeIntArray(rowCellActualCountStatistics,0);
		rowCellCountStatistics = reSizeIntArray(rowCellCountStatistics,0);
		rowCellFirstStatistics = reSizeIntArray(rowCellFirstStatistics,-1); //-1 marks that no row has been recorded yet
		rowCellLastStatistics = reSizeIntArray(rowCellLastStatistics,0);
		rowFirstCellStatistics = reSizeIntArray(rowFirstCellStatistics,0);
		rowLastCellStatistics  = reSizeIntArray(rowLastCellStatistics,0);
	}
	
	public void addRowStatistics(ExcelReaderRow row) {
		addRowStatistics(row.getNumberOfHeaderFields(), row.getNumberOfFields(), row.getFirstCellNum(), row.getLastCellNum(), row.getRowNum());
	}
	
	/**
	 * The loop doubles every row array until both numberOfHeaderFields and lastCellNum are valid
	 * indexes. For example, with a length of 8 and lastCellNum 20, the arrays grow to 16 and then
	 * to 32.
	 */
	public void addRowStatistics(int numberOfHeaderFields, int numberOfFields, int firstCellNum, int lastCellNum, int rowNum) {
		//ensure arrays are big enough for counting so always bigger than actual size
		while (numberOfHeaderFields >= rowCellCountStatistics.length || lastCellNum >= rowCellCountStatistics.length) {
			reSizeStatisticArrays();
		}	
		
		rowCellActualCountStatistics[numberOfFields]++;
		rowCellCountStatistics[numberOfHeaderFields]++;
		if (rowCellFirstStatistics[numberOfHeaderFields] < 0) {
			// only record first seen
			rowCellFirstStatistics[numberOfHeaderFields] = rowNum;
		}
		rowCellLastStatistics[numberOfHeaderFields] = rowNum;
		if (rowCount < rowNum) {
			rowCount = rowNum; 
		}
		if (firstCellNum >= 0) {
			// might be no cells in row
			rowFirstCellStatistics[firstCellNum]++;
		}
		rowLastCellStatistics[lastCellNum]++;
	}
	
	/**
	 * A null styleId is counted under style 0. A larger id doubles the array until the id fits;
	 * for example, id 20 grows the length from 8 to 16 to 32. The parsed id is returned.
	 */
	public int addCellStatistics(String styleId) {
		int tempStyleId = 0;
		if (styleId != null) {
			tempStyleId = Integer.parseInt(styleId);
				if (tempStyleId > styleSize) {
					styleSize = tempStyleId;
					while (styleStatistics.length <= tempStyleId) {
						styleStatistics = reSizeIntArray(styleStatistics,0);
					}
				}
		}
		styleStatistics[tempStyleId]++;
		return tempStyleId;
	}

	
	public boolean isBadStyleRow(ExcelReaderRow row) {
		//TODO find a style profile match threshold 
		return false;
	}

	

	public int[] getStyleStatistics() {
		return styleStatistics;
	}

	public int[] getRowCellCountStatistics() {
		return rowCellCountStatistics;
	}

	public int[] getRowCellActualCountStatistics() {
		return rowCellActualCountStatistics;
	}

	public int[] getRowCellFirstStatistics() {
		return rowCellFirstStatistics;
	}

	public int[] getRowCellLastStatistics() {
		return rowCellLastStatistics;
	}
}
