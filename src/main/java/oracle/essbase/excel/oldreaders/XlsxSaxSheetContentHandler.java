/*
 * Receives cell callbacks from POI's XSSFSheetXMLHandler and turns each row that has cells into an
 * ExcelReaderRow of typed ExcelReaderCell values. startRow resets the column position and starts a
 * new cell list, cell appends to it, and endRow keeps it. These calls must therefore come in that
 * order for each row.
 */
package oracle.essbase.excel.oldreaders;

import java.util.ArrayList;
import java.util.List;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;

public class XlsxSaxSheetContentHandler implements XSSFSheetXMLHandler.SheetContentsHandler
{
	/**
	 * Collects every value across all rows, with a comma for each skipped column.
	 */
	public StringBuilder csvSB = new StringBuilder();
	private boolean firstCellOfRow = false;
	private int currentRow = -1;
	private int currentCol = -1;

	private final int minColumns = -1;
	private List<ExcelReaderCell> cells = null;
	private ArrayList<ExcelReaderRow> rows = new ArrayList<ExcelReaderRow>();
	public boolean debug = false;

	public ArrayList<ExcelReaderRow> getRows()
	{
		return rows;
	}

	// start of row
	public void startRow(int rownum)
	{
		firstCellOfRow = true;
		// The row number is POI's zero-based index and is passed unchanged to ExcelReaderRow.
		currentRow = rownum;
		currentCol = -1;
		cells = new ArrayList<ExcelReaderCell>();
		
		if (debug)
		{
			if (rownum%100000 == 0) System.out.println("read row "+rownum);
		}
	}

	// end of row
	public void endRow(int rownum) 
	{
		// Rows without cells are not added, so the list can skip row numbers.
		if (cells.size() > 0)
		{
			rows.add(new ExcelReaderRow(cells, currentRow));
		}
	}

	public void cell(String cellReference, String formattedValue, XSSFComment comment)
	{
		ExcelReaderCell rc = null;
		
		// Did we miss any cells?
		int thisCol = (new CellReference(cellReference)).getCol(); // this starts at zero
		// For a first cell at C5, currentCol is -1 and thisCol is 2, giving two missed columns and
		// two commas.
		int missedCols = thisCol - currentCol - 1;
		for (int i=0; i<missedCols; i++) 
		{
			csvSB.append(',');
		}
		currentCol = thisCol;
		
		// Number or string?
		csvSB.append(formattedValue);
		ExcelReaderCell.ERCellType cellType = ExcelReaderCell.ERCellType.STRING;
		if (ExcelReaderCell.isStringActuallyNumeric(formattedValue))
		{
			cellType = ExcelReaderCell.ERCellType.NUMERIC;
		}
		// Columns are stored one-based, so column C becomes 3.
		rc = new ExcelReaderCell(cellType, formattedValue, thisCol+1, false);
		cells.add(rc);
	}

	@Override
	public void headerFooter(String text, boolean isHeader, String tagName) 
	{
		
	}
}
