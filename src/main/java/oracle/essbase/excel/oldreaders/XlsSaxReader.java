/*
 * Streams an .xls workbook through the POI HSSF event API and prints every worksheet as
 * comma-separated text to a PrintStream. process() builds a listener chain in which a
 * missing-record-aware listener wraps this object and a format-tracking listener wraps that. A
 * sheet-record collecting listener is added on top when formulas are printed as text.
 * processRecord then receives each record in file order, turns cell records into text, and prints
 * a comma before every cell past column 0. It pads and ends each line when the row-end dummy
 * record arrives. The ExcelReaderInterface methods return fixed values and do not read what was
 * printed; only getSheetName uses state, the file name.
 */
package oracle.essbase.excel.oldreaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.reader.ExcelReaderInterface;
import oracle.essbase.excel.reader.ExcelReaderRow;

import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Reads an .xls file through the HSSF event API and prints its cells as CSV.
 */
public class XlsSaxReader implements HSSFListener, ExcelReaderInterface {
	/**
	 * Target column count for each printed line; at each row end, commas are added up to this
	 * count, and a value of zero or less turns the padding off.
	 */
	private int minColumns;
	private POIFSFileSystem fs;
	private PrintStream output;
	private String fileName;
	
	/**
	 * Row and column of the last cell handled; lastColumnNumber is -1 while no cell of the current
	 * row has been seen.
	 */
	private int lastRowNumber;
	private int lastColumnNumber;
	private boolean debug = false;

	/** Should we output the formula, or the value it has? */
	private boolean outputFormulaValues = true;

	/** For parsing Formulas */
	private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;
	/**
	 * Built only in formula-text mode, taken from the collecting listener at the first worksheet
	 * BOF, and needed there to turn parsed formula tokens back into text.
	 */
	private HSSFWorkbook stubWorkbook;

	// Records we pick up as we process
	private SSTRecord sstRecord;
	
	/**
	 * Set in process, so processRecord must only run through process; otherwise number and formula
	 * cells dereference null.
	 */
	private FormatTrackingHSSFListener formatListener;

	/** So we known which sheet we're on */
	private int sheetIndex = -1;
	/**
	 * Bound sheet records sorted by the offset of their sheet's BOF, computed once at the first
	 * worksheet BOF; sheetIndex then indexes it as worksheet BOFs arrive in byte order.
	 */
	private BoundSheetRecord[] orderedBSRs;
	private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

	// For handling formulas with string results
	private int nextRow;
	/**
	 * nextRow and nextColumn, with the flag, hold a string formula's cell position until the
	 * StringRecord carrying its result arrives.
	 */
	private int nextColumn;
	private boolean outputNextStringRecord;
	
    /**
     * Writes to the given stream; fileName stays null, so getSheetName returns null for a reader
     * built this way.
     */
    public XlsSaxReader(POIFSFileSystem fs, PrintStream output,
            int minColumns) {
        this.fs = fs;
        this.output = output;
        this.minColumns = minColumns;
    }
    
    /**
     * Reads the named file and prints to standard output.
     */
    public XlsSaxReader(String fileName, int minColumns)
            throws IOException, FileNotFoundException {
            this(new POIFSFileSystem(new FileInputStream(fileName)), System.out,
                minColumns);
            this.fileName = fileName;
        }

	/**
	 * Reads the spreadsheet and prints the output
	 */
	public void process() throws IOException {
		// The missing-record-aware wrapper supplies MissingCellDummyRecord and
		// LastCellOfRowDummyRecord, which processRecord relies on for gaps and line ends. The
		// format-tracking wrapper must see every record so it knows the formats before cells use
		// them.
		MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
		formatListener = new FormatTrackingHSSFListener(listener);
		HSSFEventFactory factory = new HSSFEventFactory();
		HSSFRequest request = new HSSFRequest();

		// In value mode, formulas print their cached results; otherwise the collecting listener is
		// put in front so a stub workbook exists for rendering formula text.
		if (outputFormulaValues) {
			request.addListenerForAllRecords(formatListener);
		} else {
			workbookBuildingListener = new EventWorkbookBuilder.SheetRecordCollectingListener(formatListener);
			request.addListenerForAllRecords(workbookBuildingListener);
		}

		// Reads the workbook stream and calls processRecord synchronously for each record before
		// returning.
		factory.processWorkbookEvents(request, fs);
	}

	/**
	 * Main HSSFListener method, processes events, and outputs the CSV as the file is processed.
	 */
	public void processRecord(Record record) {
		// Sentinels: -1 means the record carries no cell position, and a null thisStr means
		// nothing is printed for this record.
		int thisRow = -1;
		int thisColumn = -1;
		String thisStr = null;

		switch (record.getSid()) {
			case BoundSheetRecord.sid:
				boundSheetRecords.add((BoundSheetRecord)record);
				break;
			case BOFRecord.sid:
				BOFRecord br = (BOFRecord)record;
				// Only worksheet BOFs count; workbook-globals and other BOF types leave sheetIndex
				// alone.
				if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
					// Create sub workbook if required
					if (workbookBuildingListener != null && stubWorkbook == null) {
						stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
					}

					// Output the worksheet name
					// Works by ordering the BSRs by the location of theirs BOFRecords,
					//  and then knowing that we process BOFRecords in byte offset order
					sheetIndex++;
					// Sorted at the first worksheet, when all BoundSheetRecords have already been
					// collected from the workbook globals that precede the sheets.
					if (orderedBSRs == null) {
						orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
					}
					// A blank line, then a header such as "Data [2]:" for the second worksheet
					// named Data.
					output.println();
					output.println(orderedBSRs[sheetIndex].getSheetname() +
							" [" + (sheetIndex + 1) + "]:");
				}
				break;

			case SSTRecord.sid:
				sstRecord = (SSTRecord) record;
				break;

			// Blank cells print as an empty field, keeping later commas in place.
			case BlankRecord.sid:
				BlankRecord brec = (BlankRecord) record;

				thisRow = brec.getRow();
				thisColumn = brec.getColumn();
				thisStr = "";
				break;
			// Boolean and error cells also print as an empty field, so their value is not shown.
			case BoolErrRecord.sid:
				BoolErrRecord berec = (BoolErrRecord) record;

				thisRow = berec.getRow();
				thisColumn = berec.getColumn();
				thisStr = "";
				break;

			case FormulaRecord.sid:
				FormulaRecord frec = (FormulaRecord) record;

				thisRow = frec.getRow();
				thisColumn = frec.getColumn();

				if (outputFormulaValues) {
					if (Double.isNaN(frec.getValue())) {
						// Formula result is a string
						// This is stored in the next record
						outputNextStringRecord = true;
						nextRow = frec.getRow();
						nextColumn = frec.getColumn();
					} else {
						thisStr = formatListener.formatNumberDateCell(frec);
					}
				} else {
					// Formula text is rebuilt from the parsed tokens against the stub workbook and
					// wrapped in double quotes.
					thisStr = '"' + HSSFFormulaParser.toFormulaString(stubWorkbook, frec.getParsedExpression()) + '"';
				}
				break;
			// A StringRecord is printed only while a string formula is pending, and then at that
			// formula's position; the flag is cleared so later StringRecords print nothing.
			case StringRecord.sid:
				if (outputNextStringRecord) {
					// String for formula
					StringRecord srec = (StringRecord)record;
					thisStr = srec.getString();
					thisRow = nextRow;
					thisColumn = nextColumn;
					outputNextStringRecord = false;
				}
				break;

			case LabelRecord.sid:
				LabelRecord lrec = (LabelRecord) record;

				thisRow = lrec.getRow();
				thisColumn = lrec.getColumn();
				// Label text is printed wrapped in double quotes.
				thisStr = '"' + lrec.getValue() + '"';
				break;
			case LabelSSTRecord.sid:
				LabelSSTRecord lsrec = (LabelSSTRecord) record;

				thisRow = lsrec.getRow();
				thisColumn = lsrec.getColumn();
				// Labels point into the shared string table; without an SST record seen earlier, a
				// quoted placeholder is printed instead.
				if (sstRecord == null) {
					thisStr = '"' + "(No SST Record, can't identify string)" + '"';
				} else {
					thisStr = '"' + sstRecord.getString(lsrec.getSSTIndex()).toString() + '"';
				}
				break;
			case NoteRecord.sid:
				NoteRecord nrec = (NoteRecord) record;

				thisRow = nrec.getRow();
				thisColumn = nrec.getColumn();
				// TODO: Find object to match nrec.getShapeId()
				thisStr = '"' + "(TODO)" + '"';
				break;
			// Numbers are rendered with the cell's own number or date format through the
			// format-tracking listener.
			case NumberRecord.sid:
				NumberRecord numrec = (NumberRecord) record;

				thisRow = numrec.getRow();
				thisColumn = numrec.getColumn();

				// Format
				thisStr = formatListener.formatNumberDateCell(numrec);
				break;
			case RKRecord.sid:
				RKRecord rkrec = (RKRecord) record;

				thisRow = rkrec.getRow();
				thisColumn = rkrec.getColumn();
				thisStr = '"' + "(TODO)" + '"';
				break;
			default:
				break;
		}

		// Handle new row
		if (thisRow != -1 && thisRow != lastRowNumber) {
			lastColumnNumber = -1;
		}

		// Handle missing column
		if (record instanceof MissingCellDummyRecord) {
			MissingCellDummyRecord mc = (MissingCellDummyRecord)record;
			thisRow = mc.getRow();
			thisColumn = mc.getColumn();
			thisStr = "";
		}

		// If we got something to print out, do so
		if (thisStr != null) {
			// Every cell except one in column 0 is preceded by a comma, so the text of column n
			// sits after its nth comma.
			if (thisColumn > 0) {
				output.print(',');
			}
			output.print(thisStr);
		}

		// Update column and row count
		if (thisRow > -1) {
			lastRowNumber = thisRow;
        }
        if (thisColumn > -1) {
                this.lastColumnNumber = thisColumn;
        }

		// Handle end of row
		if (record instanceof LastCellOfRowDummyRecord) {
			// Print out any missing commas if needed
			if (minColumns > 0) {
				// Columns are 0 based
				if (this.lastColumnNumber==(-1)) {
					this.lastColumnNumber = 0;
				}
				for (int i = this.lastColumnNumber; i < (minColumns); i++) {
					output.print(',');
                }
            }

			// We're onto a new row
			this.lastColumnNumber = -1;
			// End the row
			output.println();
		}
	}

	/**
	 * Cells are only printed, never kept, so the row and sheet methods below return fixed values.
	 */
	public ExcelReaderRow getNextRow() {
		return null;
	}

	public void reset() {
		
	}

	/**
	 * The name is the file name cut at its first dot, so "sales.q1.xls" gives "sales"; a reader
	 * made from a file system has no name.
	 */
	public String getSheetName() {
		if (fileName == null)
			return null;
		File file = new File(fileName);
		int indexOfDot = file.getName().indexOf('.');
		return file.getName().substring(0, indexOfDot == -1 ? file.getName().length() : indexOfDot);
	}

	public Boolean hasNextRow() {
		return true;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getNextSheet() {
		return false;
	}
	
	public boolean setSheetByName(String sheetName) {
		return false;
	}

	/**
	 * Reports one sheet however many worksheets the file holds.
	 */
	public int getNumberOfSheets() {
		return 1;
	}

	@Override
	public int getNumberOfRowsInCurrentSheet() {
		return 0;
	}

	public ExcelReaderRow getRow(int index) {
		return null;
	}

	@Override
	public int getLastRowNumber() {
		return 0;
	}

	@Override
	public ArrayList<CellRangeAddress> getMergedRegions() {
		return null;
	}

	@Override
	public int getNumMergedRegions() {
		return 0;
	}

	@Override
	public void setReadMetadataOnly(boolean value) {
		
	}

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public void finish() throws Exception {
		
	}

	@Override
	public int[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics() {
		return null;
	}


	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return new ArrayList<Boolean>();
	}

	@Override
	public ExcelReaderRow peekNextRow() {
		return null;
	}
	
	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return null;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return null;
	}

	@Override
	public ExcelReaderRow getHeaderRow() {
		return null;
	}

	@Override
	public int getLastValidRowNumber() {
		return -1;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}
}
