/*
 * Reads a delimited text file as a single sheet of rows. The constructor opens a buffered stream,
 * samples its start to choose comma, semicolon, pipe or tab as the delimiter, then rewinds it.
 * getNextRow joins physical lines until double quotes pair up and wraps the result in an
 * ExcelReaderRow numbered from 1. peekNextRow holds one row that the next getNextRow hands back
 * first, and reset reopens the file. Most sheet, merge and statistics queries return fixed values.
 */
package oracle.essbase.excel.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;

import org.apache.poi.ss.util.CellRangeAddress;

public class CSVReader implements ExcelReaderInterface {

	private BufferedReader buffReader = null;
	/**
	 * Buffer size and also the read-ahead limit for the mark in hasNextRow, so a line longer than
	 * this makes reset fail there.
	 */
	private final int buffSize = 10 * 1024 * 1024; //10MB
	private String fileName;
	/**
	 * Number given to the next logical row; a quoted value spanning several physical lines still
	 * takes one number.
	 */
	private int rowNum = 1;
	public boolean debug = false;
	private boolean readOnlyMetadata = false;
	private ExcelReaderRow peekedRow  = null;
	private char delimiter = ',';

	private SaxExcelStatistics saxExcelStatistics;
	private SaxExcelAnalysis saxExcelAnalysis;
	
    public CSVReader(String fileName) throws FileNotFoundException
    {
    	this.fileName = fileName;
    	buffReader = new BufferedReader(new FileReader(fileName), buffSize);
    	try {
			// findDelimiter marks and resets the stream, so the first row still starts at the
			// first character.
			delimiter = findDelimiter();
		} catch (IOException e) {
			System.out.println("internal error generated while looking for delimiter");
			delimiter = ',';
		}
    	saxExcelAnalysis = new SaxExcelAnalysis(true);
    	saxExcelStatistics = new SaxExcelStatistics(); 

    }
    
    // Picks the most frequent candidate delimiter within the first 64K characters
    private char findDelimiter() throws IOException {
    	long[] charCounts = new long[66_000];
    	long counter = 0;
    	buffReader.mark(65537);
    	// Reads at most 65536 characters; the mark limit of 65537 covers them, so the reset below
    	// succeeds.
    	while ( counter++ < 65536) {
    		int b = buffReader.read();
            if (b < 0 || b > charCounts.length-1 ) {
                break;
            }
            charCounts[b]++;
    	}
    	buffReader.reset();
    	char[] candidates = ",;|\t".toCharArray();
    	
    	// Starts from the current delimiter, a comma, and switches only on a strictly higher
    	// count, so ties keep the earlier candidate: with 40 semicolons and 40 tabs, semicolon
    	// wins; with no candidate present, comma stays.
    	for ( char c : candidates) {
    		if (charCounts[c] > charCounts[delimiter]) {
    			delimiter = c;
    		}
    	}
		return delimiter;
	}

	public int getNumMergedRegions() { return 0;}
    public String getSheetName()
    {
    	File file = new File(fileName);
    	// Takes the name up to the first dot, so "sales.q1.csv" gives "sales"; a name with no dot
    	// is returned whole.
    	int i = file.getName().indexOf('.');
    	
    	return file.getName().substring(0, i == -1? file.getName().length() : i );
    }
    
    public Boolean hasNextRow()
    {
    	try {
    		// Looks ahead one physical line and rewinds; it reads the stream only and does not
    		// consider peekedRow. An IOException, including a failed reset after a line past the
    		// 10MB mark limit, gives false.
    		buffReader.mark(buffSize);
			boolean result = buffReader.readLine() != null;
			buffReader.reset();
			return result;
		} catch (IOException e) {
			System.out.println("Error getting next row: " + e.getMessage());
			return false;
		}
    }
    
    /**
     * Counts physical lines read over the reader's life; used only in the watchdog message and not
     * cleared by reset.
     */
    int rowcnt = 0;
    
    // Joins physical lines until the double quotes are balanced
    public String getFullNextRow() {
        String line = null;
        int myRow = rowcnt;
        int watchDog = 0;
        try {
	        do { 	 
	   			// At end of file the lines gathered so far are returned, or null if none were
	   			// read.
	   			String nl = buffReader.readLine();
	   			rowcnt++;
	    		if (nl == null) return line;
	    		if (line == null ) {
	    			line = nl;
	    		} else {
	    			line = line + "\n" + nl;
	    		}
	    		
	    		// The check fires on the 502nd line, so an unmatched quote cannot pull in the rest
	    		// of the file; the text joined so far is returned as is.
	    		if ( watchDog++ > 500 ) {
	    			System.out.println( myRow + ": watchDog triggerd at getFullNextRow: double quotes count missmatch");
	    			return line;
	    		}
	    	} while (isLineBrokenBetweenQuotes(line)); 
        } catch ( IOException x) {
        	System.out.println("getFullNextRow() problem: " + x.getMessage());
        }
        return line;

    }

	/**
	 * True when the count of double quotes is odd, meaning a quoted field is still open; an
	 * escaped pair "" flips the flag twice, so a,"x ""y""",b stays balanced.
	 */
	private boolean isLineBrokenBetweenQuotes(String line) {

		boolean result = false;
		for (char c : line.toCharArray()) {
			switch (c) {
			case '"':
				result = !result;
			}
		}
		return result;
	}
    
    public ExcelReaderRow getNextRow()
    {
        if (peekedRow != null) {
            ExcelReaderRow peekedRowCopy = peekedRow;
            peekedRow = null;         // reset after use
            return peekedRowCopy;
        }
    	
        String line = getFullNextRow();
        if (line == null) {
        	return null;
        }
    	ExcelReaderRow row;
    	// In metadata-only mode the line is still consumed and numbered, but its content is
    	// replaced by "1".
    	if (readOnlyMetadata) {
    		row =  new ExcelReaderRow("1", rowNum++ , delimiter);
    	} else {
    	    row = new ExcelReaderRow(line, rowNum++ , delimiter);
    	}
    	return row;
    }
    
    public ExcelReaderRow peekNextRow() {
        // A null at end of file is not cached, so each later peek reads again and gets null again.
        if (peekedRow == null) {
            peekedRow = getNextRow();
        }
        return peekedRow;
    }
    
    public void reset()
    {
    	// Rows restart at 1 from the top of the file; the delimiter found at construction is kept,
    	// and a row held by peekNextRow is still returned first.
    	try {
			buffReader.close();
	    	buffReader = new BufferedReader(new FileReader(fileName), buffSize);
	    	rowNum = 1;
		} catch (Exception e) {
			System.out.println("Error reseting excel reader: " + e.getMessage());
		}
    }
    
    
	public boolean getNextSheet() { return false; }
	public boolean setSheetByName(String sheetName) { return false; }
	public int getNumberOfSheets() { return 1; } //CSV files only have one "tab" so to speak
	public int getNumberOfRowsInCurrentSheet() { return -1; }
	public int getLastRowNumber() { return -1; }
	public void setDebug(boolean val) { debug = val;}
	public ExcelReaderRow getRow(int rowNum) { return null; }
	public ArrayList<CellRangeAddress> getMergedRegions() { return null; }
	@Override
	public void setReadMetadataOnly(boolean readMetadataOnly) {
		readOnlyMetadata  = readMetadataOnly;
		
	}
	@Override
	public int[] getRowCellCountStatistics(){
		return null;
	}

	@Override
	public int[] getRowCellFirstStatistics(){
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics(){
		return null;
	}


	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public void finish() throws Exception {
		buffReader.close();
	}

	@Override
	public ArrayList<String> getSheetNames() {
		ArrayList<String> sheetNames = new ArrayList<>(1); 
		sheetNames.add(getSheetName());
		return sheetNames;
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		ArrayList<Boolean> sheetHiddenStatuses = new ArrayList<>(1); 
		sheetHiddenStatuses.add(false);
		return sheetHiddenStatuses;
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
		if ( saxExcelAnalysis != null) {
			return saxExcelAnalysis.getHeaderRow();
		} else {
			return null;
		}
	}

	@Override
	public int getLastValidRowNumber() {
		if ( saxExcelAnalysis != null) {
			return saxExcelAnalysis.getLastValidRowNumber();
		} else {
			return -1;
		}
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}
}
