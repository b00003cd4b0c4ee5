package oracle.essbase.excel.BIExcelToCSV;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.util.CircularArrayQueue;
import oracle.essbase.excel.util.NumberParser;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used via a callback on XLSX file sheet processing.
 *
 */
public class XlsxSaxSheetSmartContentHandlerLowLevelMT extends DefaultHandler {

	private boolean enableSmart = true;
	
	private ReadOnlySharedStringsTable sharedStringsTable;
    private StylesTable stylesTable;
    private String lastContents;
    private String saveOriginalLastContents = null; 
    private boolean valueIsInStringTable;
    private List<ExcelReaderCell> cells = null;
    private LinkedBlockingQueue<ExcelReaderRow> rows = null;
    private CircularArrayQueue buffer = null;
    public boolean debug = false;
    
    ExcelReaderCell.ERCellType currentCellType = ExcelReaderCell.ERCellType.BLANK;
    private int cellCol = 0;
    private int currentRow = 0;
    private int rowCount = 0;
    private String styleIndex = null;
    private int styleId;
    XSSFCellStyle cellStyle = null;
    short formatIndex = 0;
    String formatString = null;
    private ArrayList<CellRangeAddress> mergedCells = new ArrayList<CellRangeAddress>();
    XlsxSaxSmartReaderLowLevelMT reader = null;
	private boolean readOnlyMetadata = false;
	/**
	 * The number of rows held back for head and tail analysis.
	 */
	private int rowBufferSize = 50000;
	private ExcelReaderRow lastRow = null;
	private SaxExcelStatistics statistics;
	/**
	 * Stays -1 until a dimension element with a range is read.
	 */
	private short maxColumns = -1;
	/**
	 * Defaults to the largest row count of an xlsx sheet until a dimension element is read.
	 */
	private int maxRows = SpreadsheetVersion.EXCEL2007.getMaxRows();
	private String sheetRange = null;
	private int cellCount;
    DataFormatter df = new DataFormatter();
    private int lastRowNum = 0;
    private SaxExcelAnalysis saxExcelAnalysis;
    private CSVWriter csvWriter = null;
    private boolean analyzeWhileReading;
    private boolean analysisTimeExceeded = false;
    
    /**
     * Constructor
     * @param sharedStringsTable
     * @param stylesTable
     * @param rows
     * @param reader
     * @throws InvalidFormatException
     * @throws IOException
     */
    XlsxSaxSheetSmartContentHandlerLowLevelMT(ReadOnlySharedStringsTable sharedStringsTable,  StylesTable stylesTable, LinkedBlockingQueue<ExcelReaderRow> rows, XlsxSaxSmartReaderLowLevelMT reader) throws InvalidFormatException, IOException {
        this.sharedStringsTable = sharedStringsTable;
        this.stylesTable = stylesTable;
        this.rows = rows;
        this.reader = reader;
        // When the reader needs metadata first and has none yet, this pass only gathers
        // statistics.
        this.readOnlyMetadata = reader.requireExcelMetadataFirst && !reader.isMetaDataExists();
        this.statistics = new SaxExcelStatistics();
        this.buffer = new CircularArrayQueue(rowBufferSize);
        analyzeWhileReading = reader.isAnalyzeWhileReading();
        // Reuses the reader's analysis so results from an earlier pass carry over.
        if (saxExcelAnalysis == null)
        	saxExcelAnalysis = reader.getSaxExcelAnalysis();
        if (saxExcelAnalysis == null)
        	saxExcelAnalysis = new SaxExcelAnalysis(analyzeWhileReading);
        if (mergedCells == null || mergedCells.size() < 1)
        	mergedCells = saxExcelAnalysis.getMergeRegions();
        if (reader.unifiedReader != null) {
        	// The recurring flags are shared with the analysis. lastCells is indexed by the
        	// zero-based column.
        	recurring = saxExcelAnalysis.recurring = reader.unifiedReader.recurring;
        	saxExcelAnalysis.badRows = reader.unifiedReader.badRows;
        	saxExcelAnalysis.widthMergeCount = reader.unifiedReader.widthMergeCount;
        	if (recurring != null)
        		lastCells = new ExcelReaderCell[recurring.length + 1];
        }
        csvWriter = reader.csvWriter;
        
        this.badRowCount = 0;
    }

    boolean printed = false;
    private int maxCellCount = 0;
    static int base = 'Z'-'A'+1;
    static int baseOffset = 'A'-1;
    
    /**
	 * converts column name in Excel to number
	 * @param columnName
	 * @return
	 */
	private static int stringToExcelNumber(String columnName) {
		int result = 0;
		for (char c : columnName.toCharArray()) {
			if (c < baseOffset+1)
				break;
			result = result * base + (c - baseOffset);
		}
		return result-1;
	}
	
	char[] ch = new char[1];
	private int firstCellIndex = -1;
	private int lastCellIndex = 0;
	private int badRowCount;
	private boolean cellNotCreated;
	private ExcelReaderCell[] lastCells;
	private boolean[] recurring;
    
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (reader.isAbortRead())
			return; // stop processing
		// Dispatches on the first letter, then each case checks the full name, so "c" is not
		// confused with "col" or "cols".
		qName.getChars(0, 1, ch, 0);
		switch(ch[0]) {
		case 'c':
			if (qName.length() != 1)
				break;
			cellNotCreated= true;
			cellCol = stringToExcelNumber(attributes.getValue("r"));
			styleIndex = attributes.getValue("s");
			styleId = statistics.addCellStatistics(styleIndex);
	    	if (!readOnlyMetadata) {
		    	if (styleIndex != null) {
		            cellStyle = this.stylesTable.getStyleAt(styleId);
		            formatIndex = cellStyle.getDataFormat();
		            formatString = cellStyle.getDataFormatString();
		    	}
		        if (debug)
		        	System.out.print(attributes.getValue("r") + " - ");

		        String cellType = attributes.getValue("t");

		        if (cellType != null && !cellType.equals("n")) {
		            // The value of "s" is an index into the shared strings table, "b" is 0 or 1, and
		            // other types such as "str", "inlineStr" and "e" hold the text itself. Without a
		            // type or with "n" the cell is numeric.
		            if ( cellType.equals("s") ) {
		                currentCellType = ExcelReaderCell.ERCellType.STRING;
		                valueIsInStringTable = true;// resolved from the shared strings table in endElement
		            }
		            else if ( cellType.equals("str") || cellType.equals("inlineStr")) {
		                currentCellType = ExcelReaderCell.ERCellType.STRING;
		                valueIsInStringTable = false;
		            }
		            else if (cellType.equals("b")) {
		                currentCellType = ExcelReaderCell.ERCellType.BOOLEAN;
		                valueIsInStringTable = false;
		            }
		            else { // "e" and other types hold their text
		                currentCellType = ExcelReaderCell.ERCellType.STRING;
		                valueIsInStringTable = false;
		            }
		        }
		        else {
		            currentCellType = ExcelReaderCell.ERCellType.NUMERIC;
		            valueIsInStringTable = false;
		        }
	    	}
	        
	        // cellCount ends up one past the highest column seen in the row.
	        if (cellCol >= cellCount)
	        	cellCount = cellCol + 1;
	        if (firstCellIndex < 0)
	        	firstCellIndex = cellCol;
	        lastCellIndex = cellCol;
			break;
		case 'd':
			// A ref such as "A1:D20" gives a zero-based maxColumns of 3 and maxRows of 19. A
			// single-cell ref like "A1" is rejected.
			if (qName.equals("dimension")) {
				synchronized(this) {
					sheetRange = attributes.getValue("ref");
					if (sheetRange != null) {
						String[] split = sheetRange.split(":");
						if (split.length > 1) {
							CellReference cr = new CellReference(split[1]);
							maxColumns = cr.getCol();
							maxRows = cr.getRow();
						}else
							sheetRange = null; // make sure not to show invalid range
					}
				}
			}
			break;
		case 'r':
			if (qName.equals("row")) {
				// The row attribute is one-based and is stored zero-based.
				lastRowNum = currentRow = Integer.parseInt(attributes.getValue("r"))-1;
				rowCount++;
				// Records the previous row's width before the counters are reset.
				if (cellCount > maxCellCount)
					maxCellCount = cellCount;
				firstCellIndex = -1;
				lastCellIndex = 0;
				cellCount = 0;  // for style statistics
				cells = new ArrayList<ExcelReaderCell>();
			}
			break;
			default:
		}
        // Resetting on every element start means only the innermost element's text is collected.
        lastContents = "";
    }

    class CellRangeAddressHeightComparator implements Comparator<CellRangeAddress> {

    	@Override
    	public int compare(CellRangeAddress o1, CellRangeAddress o2) {
    		// The subtraction cannot overflow because row and column indexes are non-negative.
    		return o1.getFirstRow() - o2.getFirstRow();
    	}
    	
    }
    
    class CellRangeAddressWidthComparator implements Comparator<CellRangeAddress> {

    	@Override
    	public int compare(CellRangeAddress o1, CellRangeAddress o2) {
    		return o1.getFirstColumn() - o2.getFirstColumn();
    	}
    	
    }
    
	public ArrayList<CellRangeAddress> getMergedCells() {
		return mergedCells;
	}

	/**
	 * Row completed. Add to rows list
	 */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
		if (reader.isAbortRead())
			return; // stop processing
    	// In the metadata-only pass, or once the analysis time is exceeded, only row statistics
    	// are gathered and no cells are built.
    	if (readOnlyMetadata || analysisTimeExceeded) { // do minimal processing now
            if ( "row".equals(qName) && !analysisTimeExceeded) {
        		statistics.addRowStatistics(cellCount, cells.size(), firstCellIndex, lastCellIndex, currentRow);
            }
    		return;
    	}
        // Process the last contents as required.
        // Do now, as characters() may be called more than once
        if(this.valueIsInStringTable) {
            int idx = Integer.parseInt(this.lastContents);
            this.lastContents = sharedStringsTable.getEntryAt(idx);
            this.valueIsInStringTable = false;
        }
        qName.getChars(0, 1, ch, 0);
        switch(ch[0]) {
        case 'c':
        	if (qName.length() != 1)
        		break;
        	// A cell that produced no value reuses the last cell seen in the same column when that
        	// column is marked recurring; recurring is indexed by the one-based column.
        	if (cellNotCreated && recurring != null && cellCol + 1 < recurring.length && recurring[cellCol + 1]
        			&& lastCells[cellCol] != null)
				cells.add(lastCells[cellCol]);
        	break;
        case 'f':
        	if (qName.length() != 1) // function
        		break;
        	break;
        case 't':
        case 'v':
        	if (qName.length() != 1)
        		break;
            if(currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {
                // Values starting with '#' are kept as text and are not parsed as numbers.
                if( lastContents.startsWith("#")) {
            		currentCellType = ExcelReaderCell.ERCellType.STRING;                    	
                }
                else {
               		// Keeps the raw number so it can be restored after formatting.
               		saveOriginalLastContents = lastContents;
                    if (styleIndex != null && formatString != null) {
                    	Double d = NumberParser.parseDouble(lastContents);
                    	lastContents = df.formatRawCellContents(d, formatIndex, formatString);
                    }
                    // A null here means formatting did not change the value, so nothing is
                    // restored later.
                    if (NumberParser.arePracticallyEqual(lastContents, saveOriginalLastContents))
                    	saveOriginalLastContents = null;                    
                }
                
            }
            else if(currentCellType == ExcelReaderCell.ERCellType.BOOLEAN) {
            	// "0" becomes FALSE, and any other value becomes TRUE.
            	lastContents = lastContents.equals("0") ? "FALSE":"TRUE";
            }
            if (debug)
            	System.out.println(this.lastContents);
            // Cell columns are one-based, while cellCol is zero-based.
            ExcelReaderCell cell = new ExcelReaderCell(currentCellType, this.lastContents, cellCol+1, false, styleId);
            if(currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {
                if (styleIndex != null && (HSSFDateUtil.isADateFormat(formatIndex,formatString ))) {
                    cell.setIsDateFormat(true);
                }
                cell.setCellNumericStyle(formatIndex);
            }
            // Only date-formatted cells keep the formatted text. All other cells get their raw
            // value back whenever formatting changed it more than marginally.
            if (saveOriginalLastContents != null) {
            	if (!cell.isCellDateFormatted()) // restore original value
            		cell.setValue(saveOriginalLastContents);
            	saveOriginalLastContents = null;
            }
            cells.add(cell);
            cellNotCreated = false;
            // Keeps the latest cell of each column so recurring columns can reuse it.
            if (lastCells != null)
	            lastCells[cellCol] = cell;
        	break;
        case 'r':
        	if (!qName.equals("row"))
        		break;
            if(cells != null && cells.size() > 0) {

                statistics.addRowStatistics(cellCount, cells.size(), firstCellIndex, lastCellIndex, currentRow);
                ExcelReaderRow r = null;
                // Rows are held back in the buffer until it is full. On the first overflow, while
                // the report width is still below 1, header analysis runs once over the buffered
                // rows. After that, each new row pushes the oldest one out to writeRow.
                if (buffer.full()) { // remove first row
                    if (saxExcelAnalysis.getReportWidth() < 1 ) {
       					saxExcelAnalysis.analyzeHead(buffer, statistics);
       					reader.setHeaderRow(saxExcelAnalysis.getHeaderRow());
       					reader.setSaxExcelAnalysis(saxExcelAnalysis);
       					reader.setSaxExcelStatistics(statistics);
       					if (saxExcelAnalysis.isFastAnalysis())
       						saxExcelAnalysis.setAndRetrieveColumnsType(buffer);
       					synchronized(reader) {
       						reader.endOfHeaderAnalysis = true;
       					}
       					// In fast analysis only the header and column types are wanted, so reading
       					// stops once they are known.
       					if (saxExcelAnalysis.isFastAnalysis())
       						reader.abortRead();
                    }
                    	
                    try {
                    	r = buffer.get();
                    	writeRow(r);
                    } catch (InterruptedException e) { // ignore
                    	if (debug)
                    		System.out.println("Sax Parser: error while adding row to queue - " + e.getMessage());
                    }
                }
            	ExcelReaderRow row = new ExcelReaderRow(cells, currentRow);
            	// With smart mode on, rows with bad style or at most one field never enter the
            	// buffer.
            	if (!enableSmart || (!statistics.isBadStyleRow(row) && (row.getNumberOfFields() > 1)))
            		buffer.add(row); // add into buffer
            }
	        // Once this becomes true, the following elements get only minimal processing.
	        analysisTimeExceeded = saxExcelAnalysis.getAnalysisTimeExceeded();
        	break;
        }
    }

    private long lastTime = 0;
    /**
     * process row and pass it on to the rows queue and the CSV writer
     * @param r
     * @throws InterruptedException
     */
	private void writeRow(ExcelReaderRow r) throws InterruptedException {
		int rn = r.getRowNum();
		// Relies on header analysis having run before any row arrives here, which both callers
		// ensure. Rows at or above the header row are treated as before the header.
		boolean afterHeader = rn > saxExcelAnalysis.getHeaderRow().getRowNum();
		if (saxExcelAnalysis.getLastValidRowNumber() > 0 && rn > saxExcelAnalysis.getLastValidRowNumber())
			return;
		if (r.getNumberOfFields() > 1) { // ignore rows with at most one field
			if (!saxExcelAnalysis.isBadRow(rn)) {
	            // Callers catch this InterruptedException and only print it, so the row is dropped
	            // and processing goes on.
	            if (!saxExcelAnalysis.prepareRow(r, afterHeader))
	            	throw new InterruptedException("performance problem with processing rows - probably due to memory too small");
				saxExcelAnalysis.processRow(r); // do some post reading processing
				if (rows != null) { // only queue if we want the rows
					// Blocks while the consuming queue is full.
					rows.put(r);
				}
				if (csvWriter != null) {
					for (int i = 1; i<=r.getNumberOfFields(); i++) {
						ExcelReaderCell cell = r.getCell(i);
						String val;
						// Missing cells are written as empty CSV fields, so the columns stay
						// aligned.
						if (cell == null)
							val = "";
						else 
							val = cell.getStringCellValue();
						csvWriter.addMemberToCSVString(val);
					}
					csvWriter.writeRow();
					// Progress is checked only on every 256th row number and printed at most once
					// every two seconds.
					if (rn % 256 == 0) {
						long time = System.nanoTime();
						if (time - lastTime > 2000000000L) {
							System.out.println("writeRow Row " + r.getRowNum());
							lastTime = time;
						}
					}
				}
				// Column text gathered before the header is discarded after each row.
				if (!afterHeader)
					saxExcelAnalysis.clearColText();
	          }
			else
				badRowCount++;
		}
	}

	/**
	 * write rows to output queue
	 * Also do some stuff at end of document only
	 * @param force write the last rejected row if it has not been processed yet
	 * @throws SAXException 
	 */
	public void moveBufferToRows(boolean force) throws SAXException {
		boolean wrote = false;
		ExcelReaderRow row = null;
        // Covers sheets too short to fill the buffer, where header analysis never ran during
        // parsing.
        if (saxExcelAnalysis.getReportWidth() < 1) {
				saxExcelAnalysis.analyzeHead(buffer, statistics);
				reader.setHeaderRow(saxExcelAnalysis.getHeaderRow());
				reader.setSaxExcelAnalysis(saxExcelAnalysis);
				reader.setSaxExcelStatistics(statistics);
				synchronized(reader) {
					reader.endOfHeaderAnalysis = true;
				}
        }
		saxExcelAnalysis.analyzeTail(buffer, statistics, mergedCells, rowCount);
		reader.setSaxExcelAnalysis(saxExcelAnalysis);
		reader.setSaxExcelStatistics(statistics);
		reader.setLastRowNumber(lastRowNum);
		reader.setLastValidRowNumber(saxExcelAnalysis.getLastValidRowNumber());

		// These abort signals are raised only after the analysis results have been passed to the
		// reader.
		try {
			if (reader.sheetHasChanged)
				throw new SAXException("FORCE_SHEET_STOP");
			if (reader.terminate)
				throw new SAXException("FORCE_TERMINATE");

			// Rows with bad style are held in lastRow instead of being written. Once a bad-style
			// row is at or past the last row number, the rest of the buffer is left unwritten.
			// As while parsing, a row that fails is dropped and the flush goes on.
			while (buffer.size() > 0) {
			  try {
				row = buffer.get();	// should not be null. Else logical error
				if (!statistics.isBadStyleRow(row)) {
					if (!wrote) {// first row was a false row on rejected style info, so process on next good row instead
						if (lastRow != null)
	        				writeRow(lastRow);
					}
					writeRow(row);
	        		wrote = true;
				}
				else {
					if (!wrote) { // no good rows, so process first of these
						if (lastRow != null)
							writeRow(row);
					}
					lastRow = row;
					if (enableSmart && row.getRowNum() >= lastRowNum)  // process up to last row, but now will be more than that
						break;
				}
			  } catch (InterruptedException e) { // ignore
	        	if (debug)
	        		System.out.println("Sax Parser: error while adding row to queue - " + e.getMessage());
			  }
			}
			if (force) {

				// Writes the held row if it was the last one taken from the buffer.
				if (row == lastRow && row != null) // not processed yet
					writeRow(lastRow);
			}
		} catch (InterruptedException e) { // ignore
        	if (debug)
        		System.out.println("Sax Parser: error while adding row to queue - " + e.getMessage());
		}
 
        // Column types are computed from whatever rows remain in the buffer.
        saxExcelAnalysis.columnType = saxExcelAnalysis.setAndRetrieveColumnsType(buffer);
        saxExcelAnalysis.analysisTailDone = true;
	}

	/** 
	 * end of document
	 * Flush the buffered rows and pass the analysis results back to the reader
	 */
	@Override
	public void endDocument() throws SAXException {
		// The metadata flag is set before flushing, and endOfDoc is set only after every row and
		// result has been handed over.
		synchronized(reader) {
			reader.setMetaDataExists(true);
		}
		moveBufferToRows(true);
		saxExcelAnalysis.removeBlanksIfRecurring();
		// pass back to reader for next time
		reader.setWidthMergeCount(saxExcelAnalysis.getWidthMergeCount());
		reader.setLastValidRowNumber(saxExcelAnalysis.getLastValidRowNumber());
		synchronized(reader) {
			reader.setEndOfDoc(true);
		}
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public int getRowCount() {
		return rowCount;
	}
	
	/**
     * process characters into string
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may deliver one element's text in several chunks, so the pieces are appended.
		// startElement resets the text.
		lastContents += new String(ch, start, length);
	}

	public void setReadOnlyMetadata(boolean readOnlyMetadata) {
		this.readOnlyMetadata = readOnlyMetadata;
	}

 	public int[] getRowCellCountStatistics() {
 		return statistics.getRowCellCountStatistics();
 	}
 	
 	public int[] getRowCellFirstStatistics() {
 		return statistics.getRowCellFirstStatistics();
 	}
 	
 	public int[] getRowCellLastStatistics() {
 		return statistics.getRowCellLastStatistics();
 	}

	public String getSheetRange() {
		return sheetRange;
	}

	public int getLastRowNum() {
		return lastRowNum;
	}

 	public int[] getStyleStatistics() {
 		return statistics.getStyleStatistics();
 	}

	public CircularArrayQueue getBuffer() {
		return buffer;
	}

	public ExcelReaderRow getHeaderRow() {
		return saxExcelAnalysis.getHeaderRow();
	}

	public SaxExcelStatistics getStatistics() {
		return statistics;
	}

	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;
	}
}
