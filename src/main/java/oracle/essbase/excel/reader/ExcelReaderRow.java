package oracle.essbase.excel.reader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.essbase.excel.reader.ExcelReaderCell.ERCellType;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Cells are stored at their 1-based column number, so slot 0 stays empty and cells.length is one
 * more than the highest column.
 */
public class ExcelReaderRow
{
    private int numberOfFields = 0;
    private int firstCellWithDataIndex = 0;
    private int lastCellWithDataPlusOneIndex = 0;
    private int rowNum = 0;
    public ExcelReaderCell[] cells;
    private char delimiter = ',';	// default is comma if csv file. TSV files must call setDelimiter to set to tab.
    
    /**
     * Only the four separators csvSplit switches on are accepted. Any other leaves the delimiter
     * unchanged and returns false.
     */
    public boolean setDelimiter(char del)
    {
    	if (",;|\t".indexOf(del) < 0)
    	{
    		System.out.println("Internal error: delimiter (" + del + ") not supported");
    		return false;
    	}
    	delimiter = del;
    	return true;
    }

    //
    // some attributes to manage java date-month-year-strings and excel numeric date formats
    //
    private static SimpleDateFormat dateFormat = new SimpleDateFormat ("dd/MM/yyyy HH:mm");

    // from poi org.apache.poi.ss.usermodel.Row
    ExcelReaderRow(Row row, int rowNum)
    {
        super();

        // Shifts POI's 0-based columns to 1-based. POI's last cell number is already one past the
        // last column, so data in C..E gives first 3, lastPlusOne 6, 3 fields and a 6-slot array.
        this.firstCellWithDataIndex = row.getFirstCellNum() + 1;
        this.lastCellWithDataPlusOneIndex = row.getLastCellNum() + 1;
        this.numberOfFields = this.lastCellWithDataPlusOneIndex - this.firstCellWithDataIndex;
        this.cells = new ExcelReaderCell[this.lastCellWithDataPlusOneIndex];

        Iterator <Cell> iter = row.cellIterator();
        while (iter.hasNext())
        {
            Cell cell = iter.next();
            boolean theIsDateFormat = false;
            // Null for error cells and for formulas with an error result; such a cell is still
            // stored, with a null type.
            ERCellType type = getExcelReaderCellTypeFromPOICellType(cell);

            if (type == ERCellType.NUMERIC)
                theIsDateFormat = DateUtil.isCellDateFormatted(cell);
            String poiCellValueAsString = getPoiCellValueAsString(cell, theIsDateFormat);
            // Text cells holding a number, such as "1234" typed as text, are promoted to NUMERIC.
            if (type == ERCellType.STRING && ExcelReaderCell.isStringActuallyNumeric(poiCellValueAsString))
                type = ERCellType.NUMERIC;
            int colIdx = cell.getColumnIndex() + 1;
            short styleIdx = cell.getCellStyle().getIndex();
            ExcelReaderCell aerCell = new ExcelReaderCell(type, poiCellValueAsString, colIdx, theIsDateFormat, styleIdx);
            this.cells[colIdx] = aerCell;
        }
        this.rowNum = rowNum;
    }
    
    /**
     * Constructor (from SaxCell data)
     * @param  theValues SaxCell list
     * @param  theRow Row number
     */
    public ExcelReaderRow(List<ExcelReaderCell> theValues, int theRow)
    {
    	super();
    	if (theValues != null && theValues.size() > 0)
    	{
    		this.firstCellWithDataIndex = theValues.get(0).getColumnIndex();
    		this.lastCellWithDataPlusOneIndex = theValues.get(theValues.size()-1).getColumnIndex() + 1;
    	}
    	this.numberOfFields = this.lastCellWithDataPlusOneIndex - this.firstCellWithDataIndex;
    	this.rowNum = theRow;
    	this.cells = new ExcelReaderCell[this.lastCellWithDataPlusOneIndex];
    	for (int i = 0; theValues != null && i < theValues.size(); i++)
    	{
    		ExcelReaderCell aerCell = theValues.get(i);
    		this.cells[aerCell.getColumnIndex()] = aerCell;
    	}
    }

    /**
     * Constructor (from CSV-string data row)
     * @param  theData the delimited data line to split into cells
     * @param  theRow Row number
     * @param  delimiter field delimiter
     */
    public ExcelReaderRow(String theData, int theRow, char delimiter)
    {
        super();
        this.firstCellWithDataIndex = 1;
        // An unsupported delimiter leaves the comma in force.
        if (delimiter != this.delimiter)
        	setDelimiter(delimiter);
        String[] values = csvSplit(theData);	// will honor quoted strings and doubled quotes (as escape)
        this.lastCellWithDataPlusOneIndex = values.length + 1;
        this.numberOfFields = this.lastCellWithDataPlusOneIndex - this.firstCellWithDataIndex;
        // Columns run 1..n: "a,,3" gives a 4-slot array with [2] BLANK and [3] NUMERIC.
        this.cells = new ExcelReaderCell[this.numberOfFields + 1];
        int colIdx = 1;
        for (String value : values)
        	createAndAddCSVCell(value, colIdx++);
        this.rowNum = theRow;
    }
    
    /**
     * Splits on the current delimiter only; the other separators count as ordinary characters. A
     * quoted field loses its first and last character, so "a,b",c yields a,b and c. A trailing
     * delimiter adds no empty field, so "a,b," yields two values, and an empty line yields none.
     */
    private String[] csvSplit(String str)
    {
    	int arraySize = 1024;
    	String[] tmp = new String[arraySize];
    	int fDblQuote = 0;
    	int fBackslash = 0;
    	int pos1 = -1;
    	int prevEndDblQuote = -3;
    	int pos2 = -1;
    	int idx = 0;
    	boolean hasQuotes = false;
    	boolean hasDblQuotes = false;
    	for (char ch : str.toCharArray())
    	{
    		pos2++;
    		switch (ch)
    		{
    			case '"':
    				// A backslash suspends quote and delimiter handling until the next backslash.
    				if (fBackslash == 0)
    				{
    					// Two quotes in a row mark an escaped quote, and each doubled quote in the
    					// field is later collapsed to one.
    					if (prevEndDblQuote == pos2 - 1)
    					{
    						// we encountered a 2nd double-quote right after the
    						// first... so we have a double-quote 'escape'
    						// at this time it could be possible that the
    						// 1st quote signaled the beginning of an entry or
    						// possibly an entry with embedded quote characters...
    						// so we will allow for either
    						hasDblQuotes = true;
    					}
	    				fDblQuote = (fDblQuote == 0) ? 1 : 0;
	    				hasQuotes = true;
	    				prevEndDblQuote = pos2;
    				}
    				break;
    			case ',':
    			case ';':
    			case '|':
    			case '\t':
    				if (ch == delimiter && fDblQuote == 0 && fBackslash == 0)
    				{
    					String value = (hasQuotes) ? str.substring(pos1+2,pos2-1) : str.substring(pos1+1,pos2);
    					if (hasDblQuotes)
    					{
    						// we had perhaps a double-quote escape in the string
    						value = value.replaceAll("\"\"", "\"");
    					}
						// Grows the array before writing, so idx stays below length-1.
						if (idx >= tmp.length-1)
							tmp = reSize(tmp, idx);
    					tmp[idx++] = value;
    					pos1 = pos2;
    					hasQuotes = false;
    					hasDblQuotes = false;
    				}
    				break;
    			case '\\':
    				fBackslash = (fBackslash == 0) ? 1 : 0;
    				break;
    		}
    	}
		if (pos2 > pos1)
		{
			// The last field runs to the end of the line, so a quoted one loses its opening and
			// closing quote here.
			String value = (hasQuotes) ? str.substring(pos1+2,pos2) : str.substring(pos1+1,pos2+1);
			if (hasDblQuotes)
			{
				// we had perhaps a double-quote escape in the string
				value = value.replaceAll("\"\"", "\"");
			}
			if (idx >= tmp.length-1)
				tmp = reSize(tmp, idx);
			tmp[idx++] = value;
		}
    	return Arrays.copyOfRange(tmp, 0, idx);
    }
    
    private String[] reSize(String[] tmp, int idx)
    {
    	int size = tmp.length;
		// Doubles until idx fits: idx 1023 with length 1024 gives 2048.
		while (idx >= size-1)
			size *= 2;
    	String[] tmp2 = new String[size];
    	System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
    	return tmp2;
    }

    public ExcelReaderRow()
    {
        super();
        this.cells = null;
    }
    
    public ExcelReaderRow(int theRow)
    {
        super();
        this.cells = null;
        this.rowNum = theRow;
    }

    /**
     * Slot 0 is skipped. Cells that are null, hold null text or hold "" count as empty.
     */
    public boolean isEmpty()
    {
        if (this.cells == null)
            return true;
        for (int i=1; i<this.cells.length; i++)
        {
            if (this.cells[i]!=null && this.cells[i].getValue()!=null && !this.cells[i].getValue().equals(""))
                return false;
        }
        return true;
    }
    
    /**
     * Get the number of real cells in this row (non-null actual values exclusively)
     * @return number of real cells
     */
    public int getNumberOfRealCells()
    {
        int cellCount = 0;
        if (this.cells == null)
            return 0;
        for (int i=1; i<this.cells.length; i++)
        {
            if (this.cells[i]!=null && this.cells[i].getValue() != null && !this.cells[i].getValue().equals(""))
            	cellCount++;
        }
        return cellCount;
    }

    private void createAndAddCSVCell(String theValue, int theIndex)
    {
    	boolean theIsDateFormat = false;
        ERCellType type = ERCellType.STRING;
        int len = theValue.length();
        if (len == 0)
        	type = ERCellType.BLANK;
        else
        {
        	if (ExcelReaderCell.isStringActuallyNumeric(theValue))
                type = ERCellType.NUMERIC;
        }
        ExcelReaderCell aerCell = new ExcelReaderCell(type, theValue, theIndex, theIsDateFormat, 0);
        this.cells[theIndex++] = aerCell;
    }

    /**
     * The span from the first to the last data column, whereas getNumberOfFields counts from
     * column 1. For data in C..E this gives 3 and that gives 5.
     */
    public int getNumberOfHeaderFields()
    {
        return this.numberOfFields;
    }
    public int getNumberOfFields()
    {
    	return this.cells.length - 1;
    }
    public int getFirstCellNum ()
    {
        return this.firstCellWithDataIndex;
    }
    public int getLastCellNum ()
    {
        return this.lastCellWithDataPlusOneIndex;
    }
    public int getRowNum()
    {
        return this.rowNum;
    }
    /**
     * Returns null instead of throwing for an out-of-range index, an empty slot or a BLANK cell.
     */
    public ExcelReaderCell getCellBlankAsNull(int index)
    {
        if (this.cells == null)
        	return null;
        try
        {
	        if (this.cells[index] == null || this.cells[index].type == ERCellType.BLANK)
	        	return null;
	        return this.cells[index];
        }
        catch (Exception ex)
        {
        	return null;
        }
    }

    /**
     * Unlike getCellBlankAsNull, a negative index or a null cells array throws.
     */
    public ExcelReaderCell getCell(int cellNumValue)
    {
    	if (cellNumValue >= this.cells.length)
    		return null;
        return this.cells[cellNumValue];
    }

    /**
     * This method read a cell value and return its content as a String
     * Any formatting like dates and numbers are done in order to have a String with the same content/format as Excel
     *
     * @param cell the POI cell
     * @return cell content as String
     */
    private String getPoiCellValueAsString(final Cell cell, boolean isDateFormat)
    {
        String strVal = null;
        if (cell == null)
            return strVal;

        int cellType = cell.getCellType();

        // The cached result is reported, so a formula reads as the value stored with it in the
        // file.
        if (cellType == Cell.CELL_TYPE_FORMULA)
            // when we have a formula, let's grab only the result
            // (not the formula itself which meaning could be lost)
            cellType = cell.getCachedFormulaResultType();

        switch (cellType)
        {
            case Cell.CELL_TYPE_NUMERIC:
                strVal = getNumericCellValueAsString(cell, isDateFormat);
                break;

            case Cell.CELL_TYPE_STRING:
                strVal = cell.getStringCellValue();
                break;

            case Cell.CELL_TYPE_BOOLEAN:
                strVal = Boolean.toString(cell.getBooleanCellValue());
                break;

            // Blank, error and unknown types leave the value null.
            case Cell.CELL_TYPE_BLANK:
                break;

            case Cell.CELL_TYPE_ERROR:
            case Cell.CELL_TYPE_FORMULA:
                // something went definitely wrong, consider nothing ok
                strVal = null;
                break;
        }
        return strVal;
    }

    /**
     * Return the content of a Numeric cell as a String (with formatting like date and double rounded to unit
     *
     * @param theCell
     * @return string representation of cell content
     */
    private String getNumericCellValueAsString(Cell theCell, boolean isDateFormat)
    {
        String retVal = null;
        Double theDblVal = null;
        if (isDateFormat) 
            retVal = this.dateFormat.format(theCell.getDateCellValue());
        else
        {
            theDblVal = theCell.getNumericCellValue();
            // Whole values print without ".0": 3.0 gives "3", 2.5 gives "2.5", and 12345678.5
            // gives "1.23456785E7".
            if (theDblVal != Math.round(theDblVal))
                retVal = theDblVal.toString();
            else
            {
                retVal = Long.toString(theDblVal.longValue());
            }
        }
        return retVal;
    }

    /**
     * Lists every slot including 0, shown as NULL when empty. The style shown is the one shared by
     * all cells.
     */
    public String toString()
    {
        StringBuilder sbFmt = new StringBuilder();
        sbFmt.append("[row " + this.rowNum + "]" + " (");
        for (int i=0; i<this.cells.length; i++)
        {
            String val = "";
            String style = "";
            ExcelReaderCell c = this.cells[i];
            if (c == null)
                val = "NULL";
            else
            {
                val = c.getValue();
                style = (c != null && c.getCellNumericStyle() != -1) ? "[nstyle="+c.getCellNumericStyle() : "";
            }
            sbFmt.append ("[" + i + "]" + style + "=\"" + val + "\"");
            if (i != this.cells.length-1)
                sbFmt.append(",");
        }
        sbFmt.append(")");
        return sbFmt.toString();
    }

    private ERCellType getExcelReaderCellTypeFromPOICellType(Cell cell)
    {
        int poiCellType = cell.getCellType();
        // Formulas are typed by their cached result, and error results give null.
        if (poiCellType == Cell.CELL_TYPE_FORMULA)
            poiCellType = cell.getCachedFormulaResultType();

        switch (poiCellType)
        {
            case Cell.CELL_TYPE_NUMERIC:
            {
                return ERCellType.NUMERIC;
            }

            case Cell.CELL_TYPE_STRING:
            {
                return ERCellType.STRING;
            }

            case Cell.CELL_TYPE_BOOLEAN:
            {
                return ERCellType.BOOLEAN;
            }

            case Cell.CELL_TYPE_BLANK:
            {
                return ERCellType.BLANK;
            }
            case Cell.CELL_TYPE_ERROR:
            case Cell.CELL_TYPE_FORMULA:
            {
                return null;
            }
        }

        return null;
    }
}
