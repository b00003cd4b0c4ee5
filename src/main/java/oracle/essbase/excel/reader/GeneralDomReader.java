/*
 * Loads a whole POI workbook into memory as ExcelReaderSheet objects, then serves their rows one
 * at a time from a cursor. Construction reads every sheet, or only the one whose name matches
 * exactly, and leaves the cursor at the first loaded sheet, row 0. getNextRow advances the row
 * cursor, while getNextSheet, setSheetByName and reset move the sheet cursor and rewind the row
 * cursor. init shares the poiSheet and currentSheet fields with setSheetMergedRegions, so both
 * must be set before that call.
 */
package oracle.essbase.excel.reader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

abstract
public class GeneralDomReader implements ExcelReaderInterface
{
    protected Workbook poiWorkbook = null;
    private Sheet poiSheet;

    private ArrayList<ExcelReaderSheet> sheets = new ArrayList<ExcelReaderSheet>();

    private ExcelReaderSheet currentSheet = null;
    private int currRow = 0;
    boolean debug = false;

    private String specificSheet = "";
    private boolean specificSheetGiven = false;

    public GeneralDomReader(Workbook thePoiWorkbook) throws IOException
    {
        specificSheetGiven = false;
        init(thePoiWorkbook);
    }

    public GeneralDomReader(Workbook thePoiWorkbook, String theSpecificSheet) throws IOException
    {
        specificSheetGiven = true;
        specificSheet = theSpecificSheet;
        init(thePoiWorkbook);
    }

    private void init(Workbook thePoiWorkbook) throws IOException
    {
        poiWorkbook = thePoiWorkbook;

        // loop thru and load all sheets with their rows
        for (int sheetIndex=0; sheetIndex<this.poiWorkbook.getNumberOfSheets(); sheetIndex++)
        {
            poiSheet = this.poiWorkbook.getSheetAt(sheetIndex);

            // process this sheet? do only if specificSheet requested is equal this sheet name or if no specific sheet was specifically requested
            if ( !specificSheetGiven || poiSheet.getSheetName().equals(specificSheet))
            {
                // number of rows spanned by this sheet
                int rowsInSheet = (poiSheet.getLastRowNum() - poiSheet.getFirstRowNum()) + 1;

                // create the reader sheet
                currentSheet = new ExcelReaderSheet(poiSheet.getSheetName());

                // get merged regions right now
                setSheetMergedRegions();

                // add to our collection of sheets
                sheets.add(currentSheet);

                // Sized from the span of row numbers, so a first row of 2 and a last row of 9 give
                // 8 slots. Rows are then packed from index 0 in iterator order, so when rows are
                // absent inside the span, the trailing slots stay null and array indexes differ
                // from POI row numbers.
                currentSheet.setRows(new ExcelReaderRow[rowsInSheet]);
 
                ExcelReaderRow readerRow = null;
                int ix = 0;
                Iterator<Row> iter = poiSheet.iterator();
                while (iter.hasNext())
                {
					Row poiRow = iter.next();
					readerRow = new ExcelReaderRow(poiRow, poiRow.getRowNum());
					currentSheet.addNewArrayEntry(ix, readerRow);
					ix++;
	            }
            }
        }

        // With nothing loaded, the message names the requested sheet, which is empty when no sheet
        // was requested, as for a workbook with no sheets.
        if (sheets.isEmpty())
        {
            throw new IOException("Workbook does not contain requested sheet (" + specificSheet + ")");
        }
        // set pointer to the first sheet
        currentSheet = sheets.get(0);
    }

    public ExcelReaderRow getNextRow()
    {
        // Returns null past the end and also for a trailing unfilled slot, so callers cannot tell
        // the two apart.
        if(currentSheet != null && currRow < currentSheet.getRows().length)
        {
            ExcelReaderRow row = currentSheet.getRows()[currRow];
            currRow++;
            return row;
        }
        return null;
    }

    public boolean getNextSheet()
    {
        int index = sheets.indexOf(currentSheet);
        // At the last sheet, both the sheet cursor and the row position stay unchanged.
        if (index==sheets.size()-1)
        {
            return false;
        } else
        {
            index++;
            currentSheet = sheets.get(index);
            currRow = 0;

            return true;
        }
    }

    public boolean setSheetByName(String sheetName)
    {
        for(int i = 0; i < sheets.size(); i++)
        {
            // The first sheet with an exactly equal name wins, and reading restarts at its first
            // row.
            if(sheets.get(i).getName().equals(sheetName))
            {
                currentSheet = sheets.get(i);
                currRow = 0;
                return true;
            }
        }
        return false;
    }

    public int getNumberOfSheets()
    {
        return sheets.size();
    }

    public String getSheetName()
    {
        return currentSheet.getName();
    }

    public void reset()
    {
        currentSheet = sheets.get(0);
        currRow = 0;
    }

    public int getNumMergedRegions(){
        return currentSheet.getMergedRegionsCount();
    }

    public Boolean hasNextRow()
    {
        if ( currentSheet != null && currRow < currentSheet.getRows().length)
            return true;
        else
            return false;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    private void setSheetMergedRegions()
    {
    	ArrayList<CellRangeAddress> tmpRgns = null;
    	try
    	{
    		tmpRgns = (ArrayList<CellRangeAddress>) poiSheet.getMergedRegions();
    	}
    	catch (Exception ex)
    	{
    		// Only an exception whose message is exactly this text yields an empty list; any other
    		// failure leaves the regions null, which getMergedRegionsCount reports as 0.
    		if (ex.getMessage().equals("This worksheet does not contain merged regions"))
    			tmpRgns = new ArrayList<CellRangeAddress>();
    	}
        currentSheet.setMergedRegions(tmpRgns);
    }

    public ArrayList<CellRangeAddress> getMergedRegions()
    {
    	return currentSheet.getMergedRegions();
    }

    public int getNumberOfRowsInCurrentSheet()
    {
        return currentSheet.getRows().length;
    }

    public int getLastRowNumber()
    {
        if (currentSheet == null)
            return 0;
        // Uses the highest filled array slot and returns that row's POI row number: rows 0, 2 and
        // 5 packed into slots 0 to 2 give 5.
        int i = currentSheet.getLastArrayIndexWithValue();
        // An empty sheet has no row at index 0 and reports 0.
        if (currentSheet.getArrayRow(i) == null)
        	return 0;
        return currentSheet.getArrayRow(i).getRowNum();
    }
    
    public ExcelReaderRow getRow(int row)
    {
        if (currentSheet == null)
            return null;
        // Indexes the packed array, not the POI row number.
        return currentSheet.getArrayRow(row);
	}

    public ArrayList<String> getSheetNames()
    {
        // Each call returns a new empty list.
        return new ArrayList<String>();
    }
    public ArrayList<Boolean> getSheetHiddenStatuses()
    {
        return new ArrayList<Boolean>();
    }
    
}
