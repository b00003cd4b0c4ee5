package oracle.essbase.excel.BIExcelToCSV;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.util.ArrayOperations;
import oracle.essbase.excel.util.NumberParser;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BuiltinFormats;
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
 * SAX handler that writes the cell values of a worksheet to a CSV writer and
 * gathers row width statistics over the first rows of the sheet.
 * 
 * When the end of the document is reached, a row without cells is put into
 * the row queue to indicate the end of file.
 */

public class XlsxSaxRawConverterHandler extends DefaultHandler {
	private ReadOnlySharedStringsTable sharedStringsTable;
	private StylesTable stylesTable;
	private String lastContents;
	private boolean valueIsInStringTable;
	private LinkedBlockingQueue<ExcelReaderRow> rows = null;
	public boolean debug = false;
	ExcelReaderCell.ERCellType currentCellType = ExcelReaderCell.ERCellType.BLANK;
	private int cellCol = 0;
	private int currentRow = 0;
	private int rowCount = 0;
	private String styleIndex = null;
	XSSFCellStyle cellStyle = null;
	short formatIndex = 0;
	String formatString = null;
	
	/** Merged cell regions **/
	private ArrayList<CellRangeAddress> mergedCells = new ArrayList<CellRangeAddress>();

	XlsxSaxRawConverterReader reader = null;
	private boolean readOnlyMetadata = false;
	private int[] rowCellCountStatistics = null;
	private int[] rowCellFirstStatistics = null;
	private int[] columnStringCount = null;
	private int[] columnNumericCount = null;
	private int[] columnDateCount = null;
	private int[] columnBooleanCount = null;
	private short maxColumns = -1;
	private int maxRows = SpreadsheetVersion.EXCEL2007.getMaxRows();
	private String sheetRange = null;
	private int cellCount;
	private int nextCol;
	DataFormatter df = new DataFormatter();
	private CSVWriter writer = null;
	private int statisticsSize = 64;
	private int reportWidth;
	private int lastColumn;
	private int firstRow;

	XlsxSaxRawConverterHandler(ReadOnlySharedStringsTable sst,
			StylesTable stylesTable, LinkedBlockingQueue<ExcelReaderRow> rows,
			XlsxSaxRawConverterReader reader)
			throws InvalidFormatException, IOException {
		this.sharedStringsTable = sst;
		this.stylesTable = stylesTable;
		this.rows = rows;
		this.reader = reader;
		writer = reader.writer;	
		this.rowCellCountStatistics = new int[1024];//will be resized if buffer not enough
		this.rowCellFirstStatistics = new int[1024];
		this.columnStringCount = new int[1024];
		this.columnNumericCount = new int[1024];
		this.columnDateCount = new int[1024];
		this.columnBooleanCount = new int[1024];		
		// -1 marks a width for which no row has been seen yet.
		Arrays.fill(rowCellFirstStatistics, -1);
		// Metadata-only mode applies when the reader asks for metadata first and has none yet.
		this.readOnlyMetadata = (reader.requireExcelMetadataFirst && !reader.isMetaDataExists());
	}
       
	/**
	 * Doubles the array, keeping old values and filling the new half with defaultValue. Null or
	 * empty input yields 1024 zeros, whatever defaultValue is.
	 */
	private int[] reSizeIntArray(int[] array, int defaultValue){
		int index=0;
		int[] old = array;
		if(old==null || old.length==0){
			return new int[1024];
		}
		array = new int[old.length * 2];
		for(int o:old){
			array[index++] = o;
		}
		while(index<array.length){
			array[index++] = defaultValue;
		}
		return array;
	}
	
	private void reSizeStatisticArrays(){
		this.rowCellCountStatistics = reSizeIntArray(rowCellCountStatistics, 0);
		this.rowCellFirstStatistics = reSizeIntArray(rowCellFirstStatistics, -1);
		this.columnStringCount = reSizeIntArray(columnStringCount, 0);
		this.columnNumericCount = reSizeIntArray(columnNumericCount, 0);
		this.columnDateCount = reSizeIntArray(columnDateCount, 0);
		this.columnBooleanCount = reSizeIntArray(columnBooleanCount, 0);
	}

	static int base = 26;
	static int baseOffset = 64;

	// "A" will be "0"
	private static int stringToExcelNumber(String s) {
		int result = 0;
		char[] chars = s.toCharArray();
		for (char c : chars) {
			if (c < 'A') break;//number 0-9 is not column number
			int i = c - baseOffset;
			result = result * base + i;
		}
		return result - 1;
	}

	char[] ch = new char[1];

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		name.getChars(0, 1, ch, 0);
		switch (ch[0]) {
		case 'c':
			if (name.length() != 1) // col, cols and other c... elements
				break;
			// Missing cells before this one are written empty, so the columns stay in place.
			for (int col = stringToExcelNumber(attributes.getValue("r")); nextCol < col; nextCol++) {
				writer.addMemberToCSVString("");
			}
			// Column statistics are gathered only while fewer than statisticsSize rows have
			// started.
			if(rowCount<statisticsSize){
				cellCol = stringToExcelNumber(attributes.getValue("r"));
				// EXCEL2007 allows column indexes 0 to 16383.
				if (cellCol < 0 || cellCol > SpreadsheetVersion.EXCEL2007.getLastColumnIndex()) {
					throw new SAXException("Invalid cell reference: " + attributes.getValue("r"));
				}
				while (cellCol >= columnStringCount.length) {
					reSizeStatisticArrays();
				}
				// cellCount keeps the largest column index seen in the row, not the number of
				// cells: a row with cells in A and D gives 3.
				if (cellCol > cellCount) {
					cellCount = cellCol;
				}
			}
			styleIndex = attributes.getValue("s");
			if (styleIndex != null) {
				cellStyle = stylesTable
						.getStyleAt(Integer.parseInt(styleIndex));
				formatIndex = cellStyle.getDataFormat();
				formatString = cellStyle.getDataFormatString();
				if (formatString == null) {
					formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
				}
			}
			// Type "s" holds a shared string index, "b" a boolean, other types such as "str",
			// "inlineStr" and "e" hold the text itself, and no type or "n" means a number.
			String cellType = attributes.getValue("t");
			if (cellType != null && !cellType.equals("n")) {
				if (cellType.equals("s")) {
					currentCellType = ExcelReaderCell.ERCellType.STRING;
					valueIsInStringTable = true;
					columnStringCount[cellCol]++;
				} else if (cellType.equals("str")
						|| cellType.equals("inlineStr")) {
					currentCellType = ExcelReaderCell.ERCellType.STRING;
					valueIsInStringTable = false;// not from share strings
					columnStringCount[cellCol]++;
				} else if (cellType.equals("b")) {
					currentCellType = ExcelReaderCell.ERCellType.BOOLEAN;
					valueIsInStringTable = false;// Boolean are not stored in string table
					columnBooleanCount[cellCol]++;
				} else { // "e" and other types hold their text
					currentCellType = ExcelReaderCell.ERCellType.STRING;
					valueIsInStringTable = false;
					columnStringCount[cellCol]++;
				}
			} else { // default
				currentCellType = ExcelReaderCell.ERCellType.NUMERIC;// default is number type
				valueIsInStringTable = false;// Numeric not from string table				
				columnNumericCount[cellCol]++;
			}
			break;
	case 'd' :
		if (name.equals("dimension")) {
			sheetRange = attributes.getValue("ref");
			if(sheetRange !=null){
				String[] refList = sheetRange.split(":");
				// A single-cell ref such as "A1" has no end part and leaves maxColumns and maxRows
				// unchanged. "A1:F200" gives 5 and 199.
				if(refList.length>1){
					CellReference end = new CellReference(refList[1]);
					maxColumns = end.getCol();
					maxRows = end.getRow();
					//both start and end are started from 0
					reSizeStatisticArrays();//resize once the dimension is known
				}
			}
		}
		break;
	case 'r':
		if (!name.equals("row"))
			break;
		nextCol = 0;
		if (rowCount <= statisticsSize) {
			currentRow = Integer.parseInt(attributes.getValue("r")) - 1;
			rowCount++;
			cellCount = 0;
			// Computed as the 64th row starts, so the statistics cover only the 63 rows already
			// closed. Adding 1 turns a last-column index into a column count.
			if(rowCount == statisticsSize){//start calculation here
				reportWidth = ArrayOperations.getIndexOfMax(rowCellCountStatistics)+1;
				//at least one row where width is reportwidth
				firstRow = rowCellFirstStatistics[reportWidth-1];// assumed not to be -1
				//rows before first line is considered to be junk e.g merging header etc
				writer.removeUntilLine(firstRow);
			} 
		}
		break;
	default:
		break;
	}
	// Cleared at every start tag, so a formula's text never reaches the value that follows it.
	lastContents = "";
	}
	
	/**
	 * Variant of startElement that skips style and type lookup in metadata-only mode and keeps no
	 * per-column counts.
	 */
	public void startElementWithoutColumnCounts(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (name.equals("c")) {
			if(rowCount<statisticsSize){
				cellCol = stringToExcelNumber(attributes.getValue("r"));
				if (cellCol > cellCount) {
					cellCount = cellCol;
				}
			}
			if (!readOnlyMetadata) {
				styleIndex = attributes.getValue("s");
				if (styleIndex != null) {
					cellStyle = stylesTable.getStyleAt(Integer.parseInt(styleIndex));
					formatIndex = cellStyle.getDataFormat();
					formatString = cellStyle.getDataFormatString();
					if (formatString == null) {
						formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
					}
				}
				String cellType = attributes.getValue("t");
				if (cellType != null && !cellType.equals("n")) {
					if (cellType.equals("s")) {
						currentCellType = ExcelReaderCell.ERCellType.STRING;
						valueIsInStringTable = true;
					} else if (cellType.equals("str")
							|| cellType.equals("inlineStr")) {
						currentCellType = ExcelReaderCell.ERCellType.STRING;
						valueIsInStringTable = false;// not from share strings
					} else if (cellType.equals("b")) {
						currentCellType = ExcelReaderCell.ERCellType.BOOLEAN;
						valueIsInStringTable = false;// Boolean are not stored in string table
					} else { // "e" and other types hold their text
						currentCellType = ExcelReaderCell.ERCellType.STRING;
						valueIsInStringTable = false;
					}
				} else { // default
					currentCellType = ExcelReaderCell.ERCellType.NUMERIC;// default is number type
					valueIsInStringTable = false;// Numeric not from string table
				}
			}
		} else if (name.equals("row")) {
			if(rowCount<statisticsSize){
				currentRow  = Integer.parseInt(attributes.getValue("r"))-1;
				rowCount++;
				cellCount = 0;
			} 
		}
		lastContents = "";
	}

	private void addMergedCellRegion(String cellRegion) {
		String startCell = cellRegion.split(":")[0];
		String endCell = cellRegion.split(":")[1];
		CellReference start = new CellReference(startCell);
		CellReference end = new CellReference(endCell);
		CellRangeAddress cellRangeAddress = new CellRangeAddress(
				start.getRow(), end.getRow(), start.getCol(),
				end.getCol());
		mergedCells.add(cellRangeAddress);
	}

	public ArrayList<CellRangeAddress> getMergedCells() {
		return mergedCells;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		switch (name.charAt(0)) {
		case 'v':
		case 't':
			if (name.length() != 1) // tablePart and other t... or v... elements
				break;
			// A shared string cell carries an index into the table, swapped for the text before
			// formatting.
			if (valueIsInStringTable) {
				int idx = Integer.parseInt(lastContents);
				lastContents = this.sharedStringsTable.getEntryAt(idx);
				valueIsInStringTable = false;
			}
			if (currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {
				// A numeric value beginning with '#' is passed on as text instead of parsed.
				if (lastContents.startsWith("#")) {
					currentCellType = ExcelReaderCell.ERCellType.STRING;
				} else {
					Double d = NumberParser.parseDouble(lastContents);
					if (styleIndex != null) {
						lastContents = df.formatRawCellContents(d, formatIndex,
								formatString);
					} else {
						// Without a style attribute the builtin format 0 is used.
						lastContents = df.formatRawCellContents(d, 0,
								BuiltinFormats.getBuiltinFormat(0));
					}
				}
			} else if (currentCellType == ExcelReaderCell.ERCellType.BOOLEAN) {
				// Any value other than "0" is written as TRUE.
				lastContents = lastContents.equals("0") ? "FALSE" : "TRUE";
			}
			writer.addMemberToCSVString(lastContents);
			// Counted once written, so a cell with no value is written empty before the next one.
			nextCol++;
			break;
		
		case 'r':
			if (name.equals("row")) {
				writer.writeRow();
				// currentRow is 0-based, so only sheet rows 1 to 64 feed the statistics.
				if (currentRow < statisticsSize) {
					while (cellCount >= rowCellCountStatistics.length) {
						// re-size
						reSizeStatisticArrays();
					}
					rowCellCountStatistics[cellCount]++;
					// Only the earliest row per width is kept; it is the line
					// writer.removeUntilLine later cuts to.
					if (rowCellFirstStatistics[cellCount] < 0) {
						//each cell count number keeps the first row number for writer to decide where to discard the header
						rowCellFirstStatistics[cellCount] = currentRow;
					}
				}
			}
		}

	}
	
	/**
	 * Variant of endElement that resolves a pending shared string index at any closing tag, not
	 * only v or t.
	 */
	public void endElementWithoutStatistics(String uri, String localName, String name) throws SAXException {
		// Handle shared strings table
		if(valueIsInStringTable) {
			int idx = Integer.parseInt(lastContents);
			lastContents = this.sharedStringsTable.getEntryAt(idx);
			valueIsInStringTable = false;
		}
		
		if (name.equals("v") || name.equals("t")) {
			if (currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {
				if (lastContents.startsWith("#")) {
					currentCellType = ExcelReaderCell.ERCellType.STRING;
				} else {
					Double d = NumberParser.parseDouble(lastContents);
					if(styleIndex!=null){
						lastContents = df.formatRawCellContents(d,formatIndex, formatString);
					}else{
						lastContents = df.formatRawCellContents(d,0, BuiltinFormats.getBuiltinFormat(0));
					}
				}
			} else if (currentCellType == ExcelReaderCell.ERCellType.BOOLEAN){			
				lastContents = lastContents.equals("0") ? "FALSE"  : "TRUE";
			}
			// write the processed value out to CSV
			writer.addMemberToCSVString(lastContents);

		} else if (name.equals("row")) {
			writer.writeRow();
		}
	}

	@Override
	public void endDocument() {
		// The writer is closed before the end marker, a row whose cells are null, is queued. put
		// waits while the queue is full.
		writer.close();
		reader.setMetaDataExists(true);
		ExcelReaderRow eof = new ExcelReaderRow();
		eof.cells = null;
		try {
			rows.put(eof);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getCurrentRow() {
		return this.currentRow;
	}

	public int getRowCount() {
		return rowCount;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so the pieces are appended.
		lastContents += new String(ch, start, length);
	}

	public void setReadOnlyMetadata(boolean readOnlyMetadata) {
		this.readOnlyMetadata = readOnlyMetadata;
	}

	public int[] getRowCellCountStatistics() {
		return rowCellCountStatistics;
	}

	public int[] getRowCellFirstStatistics() {
		return rowCellFirstStatistics;
	}

	public String getSheetRange() {
		return this.sheetRange;
	}
}
