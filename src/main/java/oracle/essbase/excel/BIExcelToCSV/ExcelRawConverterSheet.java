/*
 * Holds one sheet's name, its merged regions and its rows, kept either in a fixed array filled by
 * index or in a list. The bounded row getters return null for an index outside the stored rows
 * instead of throwing, but the array or list must have been set first.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.util.ArrayList;

import oracle.essbase.excel.reader.ExcelReaderRow;

import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelRawConverterSheet {

	private ArrayList<CellRangeAddress> mergedRegions = null;
	private String name = "";
	private int mergedRegionsCount = 0;
	private ExcelReaderRow[]  rows = null;
	private ArrayList<ExcelReaderRow> rowsList = null;
	/**
	 * Holds the index of the most recent addNewArrayEntry call, which is not necessarily the
	 * highest index filled.
	 */
	private int lastArrayIndexWithValue = 0;

	public ExcelReaderRow[] getRows() {
		return rows;
	}

	/**
	 * The rows array must already exist and be large enough for index.
	 */
	public void addNewArrayEntry(int index, ExcelReaderRow row) {
		rows[index] = row;
		setLastArrayIndexWithValue(index);
	}
	
	public void setRows(ExcelReaderRow[] rows) {
		this.rows = rows;
	}
	
	public ExcelRawConverterSheet(String sheetName) {
		this.name = sheetName;
	}

	public String getName() {
		return name;
	}

	public ArrayList<ExcelReaderRow> getRowsList() {
		return rowsList;
	}

	public void setRowsList(ArrayList<ExcelReaderRow> rowsList) {
		this.rowsList = rowsList;
	}
	
	public ExcelReaderRow getListRow(int rowIndex) {
		if (rowIndex >=0 && rowIndex < rowsList.size())  return rowsList.get(rowIndex);
		return null;
	}
	
	public ExcelReaderRow getArrayRow(int rowIndex) {
		if (rowIndex >=0 && rowIndex < rows.length)  return rows[rowIndex];
		return null;
	}

	/**
	 * A sheet with no merged region list reports 0.
	 */
	public int getMergedRegionsCount() {
		if (mergedRegions == null) return 0;
		return mergedRegions.size();
	}
	
	public ArrayList<CellRangeAddress> getMergedRegions() {
		return mergedRegions;
	}

	public void setMergedRegions(ArrayList<CellRangeAddress> mergedRegions) {
		this.mergedRegions = mergedRegions;
	}

	public int getLastArrayIndexWithValue() {
		return lastArrayIndexWithValue;
	}

	public void setLastArrayIndexWithValue(int lastArrayIndexWithValue) {
		this.lastArrayIndexWithValue = lastArrayIndexWithValue;
	}
		
}
