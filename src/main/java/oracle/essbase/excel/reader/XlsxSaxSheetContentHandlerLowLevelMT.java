/*
 * Turns the SAX events of a sheet's XML into ExcelReaderRow objects and per-sheet statistics.
 * startElement notes the position, style and type of each c element and resets the per-row state
 * at each row element, characters gathers the text, and endElement turns each v or t text into an
 * ExcelReaderCell. At a row's end, endElement records row statistics and passes non-empty rows to
 * put. In metadata-only mode rows are counted and measured but never queued. endDocument hands the
 * merged ranges and the end-of-document flag to the reader.
 */
package oracle.essbase.excel.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.essbase.excel.analysis.SaxExcelStatistics;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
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
 * SAX handler for one sheet of XlsxSaxReaderLowLevelMT. Runs on the reader's parser thread and
 * puts each row with cells on the reader's bounded queue, cells at their 1-based column. Numbers
 * keep their raw text, date-formatted numbers their formatted text. A sheet change or termination
 * asked by the reader aborts the parse with FORCE_SHEET_STOP or FORCE_TERMINATE.
 */
public class XlsxSaxSheetContentHandlerLowLevelMT extends DefaultHandler {

	private ReadOnlySharedStringsTable sharedStringsTable;
	private StylesTable stylesTable;
	private LinkedBlockingQueue<ExcelReaderRow> rows;
	private XlsxSaxReaderLowLevelMT reader;
	/**
	 * Collects per-cell style ids and per-row counts for the whole sheet; the getters at the end
	 * expose them.
	 */
	private SaxExcelStatistics statistics = new SaxExcelStatistics();
	private DataFormatter formatter = new DataFormatter();

	/**
	 * Reset by every startElement and appended to by characters, so at a v or t end it holds only
	 * that element's text.
	 */
	private String lastContents = "";
	private boolean valueIsInStringTable;
	/**
	 * Null outside a row, which makes endElement ignore v or t elements found there.
	 */
	private List<ExcelReaderCell> cells = null;
	private ExcelReaderCell.ERCellType currentCellType = ExcelReaderCell.ERCellType.BLANK;
	private int cellCol = 0;
	private int currentRow = 0;
	private int rowCount = 0;
	private int lastRowNum = 0;
	private int cellCount = 0;
	/**
	 * -1 means no cell seen yet in the current row.
	 */
	private int firstCellIndex = -1;
	private int lastCellIndex = 0;
	private String styleIndex = null;
	private int styleId;
	private short formatIndex = 0;
	private String formatString = null;
	private String sheetRange = null;
	/**
	 * While true, cells are not built and rows are not queued; only statistics, the dimension and
	 * the merged ranges are gathered.
	 */
	private boolean readOnlyMetadata = false;
	private ArrayList<CellRangeAddress> mergedCells = new ArrayList<CellRangeAddress>();

	public XlsxSaxSheetContentHandlerLowLevelMT(ReadOnlySharedStringsTable sharedStringsTable, StylesTable stylesTable,
			LinkedBlockingQueue<ExcelReaderRow> rows, XlsxSaxReaderLowLevelMT reader) {
		this.sharedStringsTable = sharedStringsTable;
		this.stylesTable = stylesTable;
		this.rows = rows;
		this.reader = reader;
		// The first parse of a sheet is metadata-only when the reader asks for metadata first and
		// has none yet.
		this.readOnlyMetadata = reader.requireExcelMetadataFirst && !reader.isMetaDataExists();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (name.equals("c")) {
			// The 0-based column of the cell reference, e.g. "C5" gives 2.
			cellCol = new CellReference(attributes.getValue("r")).getCol();
			styleIndex = attributes.getValue("s");
			// Called for every cell, including those with no style attribute.
			styleId = statistics.addCellStatistics(styleIndex);
			formatIndex = 0;
			formatString = null;
			if (styleIndex != null) {
				XSSFCellStyle cellStyle = stylesTable.getStyleAt(Integer.parseInt(styleIndex));
				formatIndex = cellStyle.getDataFormat();
				formatString = cellStyle.getDataFormatString();
				// A style with a built-in format index but no format string falls back to POI's
				// built-in format table.
				if (formatString == null) {
					formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
				}
			}
			// No t attribute means numeric; "s" is a shared string index, "str" and "inlineStr"
			// hold the text, "b" is 0 or 1 and "e" an error text.
			String cellType = attributes.getValue("t");
			// Only "s" values are indexes that need a lookup in the shared strings table.
			valueIsInStringTable = "s".equals(cellType);
			// "e", "str" and "inlineStr" all end in the STRING branch below.
			if (cellType == null || cellType.equals("n")) {
				currentCellType = ExcelReaderCell.ERCellType.NUMERIC;
			} else if (cellType.equals("b")) {
				currentCellType = ExcelReaderCell.ERCellType.BOOLEAN;
			} else {
				currentCellType = ExcelReaderCell.ERCellType.STRING;
			}
			// As in the raw converter, the row statistics count the highest 0-based column.
			if (cellCol > cellCount) {
				cellCount = cellCol;
			}
			// Only the first c of a row sets this, relying on the reset at each row start.
			if (firstCellIndex < 0) {
				firstCellIndex = cellCol;
			}
			lastCellIndex = cellCol;
		} else if (name.equals("row")) {
			// The r attribute is 1-based, so r="5" gives row 4; a missing r makes parseInt throw.
			lastRowNum = currentRow = Integer.parseInt(attributes.getValue("r")) - 1;
			rowCount++;
			firstCellIndex = -1;
			lastCellIndex = 0;
			cellCount = 0;
			cells = new ArrayList<ExcelReaderCell>();
		} else if (name.equals("dimension")) {
			sheetRange = attributes.getValue("ref");
		} else if (name.equals("mergeCell")) {
			// Ranges are only collected here and handed to the reader at the end of the document.
			mergedCells.add(CellRangeAddress.valueOf(attributes.getValue("ref")));
		}
		lastContents = "";
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if ((name.equals("v") || name.equals("t")) && cells != null && !readOnlyMetadata) {
			if (valueIsInStringTable) {
				// The text is an index into the shared strings table, e.g. "3" gives entry 3.
				lastContents = sharedStringsTable.getEntryAt(Integer.parseInt(lastContents));
				valueIsInStringTable = false;
			}
			ExcelReaderCell.ERCellType type = currentCellType;
			boolean isDate = false;
			// A numeric text starting with "#" is kept as a string, so it never reaches the number
			// parsing below.
			if (type == ExcelReaderCell.ERCellType.NUMERIC && lastContents.startsWith("#")) {
				type = ExcelReaderCell.ERCellType.STRING;
			} else if (type == ExcelReaderCell.ERCellType.NUMERIC) {
				// A cell with no style is never treated as a date.
				isDate = styleIndex != null && HSSFDateUtil.isADateFormat(formatIndex, formatString);
				if (isDate) {
					// For example, raw text "45306" with the format yyyy-mm-dd becomes
					// "2024-01-15"; a non-number text makes parseDouble throw.
					lastContents = formatter.formatRawCellContents(Double.parseDouble(lastContents), formatIndex, formatString);
				}
			} else if (type == ExcelReaderCell.ERCellType.BOOLEAN) {
				// Only "0" is false; any other text gives TRUE.
				lastContents = lastContents.equals("0") ? "FALSE" : "TRUE";
			}
			// cellCol + 1 gives the 1-based column the row stores cells under.
			ExcelReaderCell cell = new ExcelReaderCell(type, lastContents, cellCol + 1, isDate, styleId);
			if (type == ExcelReaderCell.ERCellType.NUMERIC) {
				cell.setCellNumericStyle(formatIndex);
			}
			cells.add(cell);
		} else if (name.equals("row")) {
			// One past the last column, as ExcelReaderRow.getLastCellNum gives it, bounds the cell count.
			statistics.addRowStatistics(cellCount, cells.size(), firstCellIndex, lastCellIndex + 1, currentRow);
			// Rows with no cells are dropped.
			if (!readOnlyMetadata && cells.size() > 0) {
				put(new ExcelReaderRow(cells, currentRow));
			}
			cells = null;
		}
	}

	/**
	 * Waits for room on the queue, giving up the sheet when the reader asks for another sheet or
	 * terminates, so a full queue never blocks the reader's sheet change.
	 */
	private void put(ExcelReaderRow row) throws SAXException {
		try {
			do {
				// The flags are checked before every offer attempt, so a flag set while the queue
				// is full is seen after at most about 100 ms of waiting.
				if (reader.sheetHasChanged) {
					throw new SAXException("FORCE_SHEET_STOP");
				}
				if (reader.terminate) {
					throw new SAXException("FORCE_TERMINATE");
				}
			} while (!rows.offer(row, 100, TimeUnit.MILLISECONDS));
		} catch (InterruptedException e) {
			// An interrupt while waiting ends the parse the same way as a terminate request.
			throw new SAXException("FORCE_TERMINATE");
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// The three updates happen under the reader's monitor, so a thread that holds that lock
		// sees them together.
		synchronized (reader) {
			reader.setMetaDataExists(true);
			reader.setMergedCells(mergedCells);
			reader.setEndOfDoc(true);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one element's text over several calls, so the pieces are joined.
		lastContents += new String(ch, start, length);
	}

	public ArrayList<CellRangeAddress> getMergedCells() {
		return mergedCells;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getLastRowNum() {
		return lastRowNum;
	}

	/**
	 * A change takes effect from the next cell and row end onward.
	 */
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

	public SaxExcelStatistics getStatistics() {
		return statistics;
	}
}
