/*
 * Holds one sheet's name, merged regions and rows. The rows are stored either in a fixed array
 * filled by position or in a list, and each row accessor reads only its own store.
 */
package oracle.essbase.excel.reader;

import java.util.ArrayList;

import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelReaderSheet
{
    private ArrayList<CellRangeAddress> mergedRegions = null;
    private String name = "";
    private int mergedRegionsCount = 0;
    private ExcelReaderRow[] rows = null;
    private ArrayList<ExcelReaderRow> rowsList = null;
    private int lastArrayIndexWithValue = 0;
    
    public ExcelReaderRow[] getRows()
    {
        return rows;
    }
    
    /**
     * Records pos as the last filled index, so the final call wins; filling in ascending order
     * leaves it at the highest slot used.
     */
    public void addNewArrayEntry(int pos, ExcelReaderRow newEntry)
    {
        rows[pos] = newEntry;
        setLastArrayIndexWithValue(pos);
    }

    public void setRows(ExcelReaderRow[] rows)
    {
        this.rows = rows;
    }
    
    public ExcelReaderSheet(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

	public ArrayList<ExcelReaderRow> getRowsList() {
		return rowsList;
	}

	public void setRowsList(ArrayList<ExcelReaderRow> rowsList) {
		this.rowsList = rowsList;
	}
	
	public ExcelReaderRow getListRow(int row)
	{
		if (row < 0 || row >= rowsList.size())
			return null;
		return rowsList.get(row);
	}

	/**
	 * Returns null for an index outside the array, and also for slots never filled.
	 */
	public ExcelReaderRow getArrayRow(int row)
	{
		if (row < 0 || row >= rows.length)
			return null;
		return rows[row];
	}

	public int getMergedRegionsCount() {
		// A sheet whose merged regions were never set reports 0 rather than failing.
		if (mergedRegions == null)
			return 0;
		return mergedRegions.size();
	}

	public ArrayList<CellRangeAddress> getMergedRegions() {
		return mergedRegions;
	}
	
	public void setMergedRegions(ArrayList<CellRangeAddress> value) {
		mergedRegions = value;
	}

	public int getLastArrayIndexWithValue() {
		return lastArrayIndexWithValue;
	}

	public void setLastArrayIndexWithValue(int value) {
		lastArrayIndexWithValue = value;
	}
}
