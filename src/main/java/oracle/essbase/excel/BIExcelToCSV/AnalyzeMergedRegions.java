/*
 * Scans a sheet's merged cell ranges to decide which rows to drop and which columns repeat values
 * downward. analyze must run before isBadRow or getBadRowsList, since the bad-row array is created
 * there. Merges spanning columns mark the row where they start, a full-width merge near the bottom
 * ends the report body through lastGoodRow, and single-column merges flag that column as
 * recurring. Marking only happens when at least one merged region is given.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.util.ArrayList;

import org.apache.poi.ss.util.CellRangeAddress;

public class AnalyzeMergedRegions {
	
	private ArrayList<CellRangeAddress> mergedRegions;
	private int firstColumn, lastColumn, firstRow,lastRow;
	/**
	 * Per-column counts of multi-column merges covering the column, and total extra rows covered
	 * by single-column merges.
	 */
	private int[] widthMergeCount;
	private int[] heightMergeCount;
	/**
	 * Per sheet row: 0 keeps the row, the first column of a wide merge starting there marks it
	 * bad, and -1 marks a row after lastGoodRow.
	 */
	private int[] badRowsList;
	private int lastGoodRow = 0;
	private boolean[] recurring;
	private int reportWidth;
	
	public boolean[] getRecurring() {
		return recurring;
	}

	public AnalyzeMergedRegions(ArrayList<CellRangeAddress> mergedRegions, int firstColumn, int lastColumn,
			int firstRow, int lastRow, int reportWidth) {
		this.mergedRegions = mergedRegions;
		this.firstColumn = firstColumn;
		this.lastColumn = lastColumn;
		this.firstRow= firstRow;
		this.lastRow = lastRow;
		this.reportWidth = reportWidth;
		
		widthMergeCount = new int [reportWidth+ 1];
		heightMergeCount = new int [reportWidth+ 1];
		recurring = new boolean[reportWidth + 1];
	}
	
	/*
	 * marks bad rows and recurring columns from the merged regions
	 */
	
	public void analyze() {

		badRowsList = new int[lastRow+1];
		int mergeColumn , startColumn, endColumn;
		
		if (mergedRegions != null && mergedRegions.size() > 0) {
			
		for (CellRangeAddress rangeAddress : mergedRegions) {
			// A single-column merge adds its height minus one: rows 4..7 add 3.
			if (rangeAddress.getFirstColumn() == rangeAddress.getLastColumn())
				{
				mergeColumn = rangeAddress.getFirstColumn();			 
				if (mergeColumn < heightMergeCount.length) heightMergeCount[mergeColumn] +=  rangeAddress.getLastRow() - rangeAddress.getFirstRow() ;
				}
			else {
				// A wide merge starting in column 0 stores 0 here, so it leaves the row unmarked.
				badRowsList[rangeAddress.getFirstRow()] = rangeAddress.getFirstColumn();
				if (widthMergeCount.length > 1) {
					startColumn = rangeAddress.getFirstColumn();
					endColumn = rangeAddress.getLastColumn();
					// Columns past the array are ignored, as for the height counts.
					for(int i = startColumn; i <= endColumn && i < widthMergeCount.length; i ++){
						 widthMergeCount [i]++; 
						 }				
				}
				// With lastRow 100, a qualifying merge starting at row 90 sets lastGoodRow to 89.
				if ((rangeAddress.getLastColumn() - rangeAddress.getFirstColumn()) + 1 == ( lastColumn -firstColumn) && rangeAddress.getFirstRow() > lastRow - 15) {  // mark last good line if a wide merged row starts within the last 15 lines
					lastGoodRow = rangeAddress.getFirstRow() - 1; 					
				}
				
			}		
		}	 
			
	    // clean up good rows over bad rows
		for (int i =1; i < reportWidth; i++) {
			// A column where wide merges start on almost every row, at least lastRow - firstRow -
			// 1 of them, is treated as layout, and its bad marks are cleared.
			if (widthMergeCount[i] >= (lastRow - firstRow - 1)) 
				for (int j =firstRow; j <= lastRow ; j++) {
					if (badRowsList[j] == i) badRowsList[j] = 0;
				}						
		} 
		
		if (lastGoodRow > 0) for (int j = lastGoodRow+1; j <= lastRow  ; j++) 	badRowsList[j] = -1;  //remark tail section for report:
	
		for (int i =  0; i < reportWidth; i++) {
			// Flags are shifted one up, so sheet column i sets recurring[i + 1].
			recurring[i+1] = heightMergeCount[i] > 0;
		}
		
		
		}
	} 

	public int getLastColumn() {
		return lastColumn;
	}

	public int getFirstColumn() {
		return firstColumn;
	}
	
	public int[] getBadRowsList() {
		return badRowsList;
	}

	public boolean isBadRow(int i) {	
		return  badRowsList[i] != 0;
	}

	public int[] getHeightMergeCount() {
		return heightMergeCount;
	}

	public int getLastGoodRow() {
		return lastGoodRow;
	}

	public int getReportWidth() {
		return reportWidth;
	}
	
	public void setReportWidth(int reportWidth){
		this.reportWidth = reportWidth;
	}
}
