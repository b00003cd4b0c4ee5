/*
 * Converts spreadsheet rows into CSV fields and counts, per report column, how many cells look
 * like integers, floats, dates, booleans, empties, known error texts or unsupported types. A
 * caller first uses moveAfterHeaderAndSetColumnsAndRowParams to pull rows from the reader until
 * one fits the report width and keep it as the header. It then calls processRow and csvWriteRow
 * for each data row, and close at the end. Column count and array sizes come from an
 * AnalyzeMergedRegions result, whose recurring flags make blank cells repeat the column's previous
 * value. processRowFlat instead copies cells unchanged and gathers no statistics.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.util.Arrays;
import java.util.HashMap;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.NumberParser;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.hssf.util.CellReference;

public class AnalyzeExcelRows {

	private CSVWriter csvWriter;
	/**
	 * Last value seen per column, indexed 1..columnCount; a blank cell in a recurring column
	 * writes it again.
	 */
	private String[] values;

	private AnalyzeMergedRegions analyzeMergedRegions = null;

	private int[] intCount;         // helper for type guessing  - count integer occurrences
	private int[] booleanCount;     // helper for type guessing
	private int[] nulCount;         // helper for type guessing
	private int[] floatCount;       // helper for type guessing
	private int[] dateCount;        // helper for type guessing
	private int[] errCount;         // helper for type guessing
	private int[] hashCount;         // helper for type guessing
	/**
	 * Counts blank cells that were filled from the previous value.
	 */
	private int[] recurringCount;

	/**
	 * Set once a non-recurring column meets a blank cell and never cleared by this class.
	 */
	public boolean[] emptyCells;
	private boolean[] recurring;
	/**
	 * Stays 0 here; it is added to the loop index when cells are fetched.
	 */
	private int columnOffset = 0;
	/**
	 * Makes the unsupported-type message print once per column.
	 */
	public boolean[] errCol;
	/**
	 * Count and float sum of string cells whose text reads as a number.
	 */
	private long[] totalColumnCount;
	private float[] totalColumnSum;
	private int columnCount;


	/**
	 * A positive value marks a BI report, which turns on the BI empty-marker handling.
	 */
	private int lastGoodRow = 0;
	
	// mapping for known error messages
	private HashMap<String, Integer> errorMessage;

	private ExcelReaderRow headerRow;
	private int rowLength = 0;
	private int rowStart = 0;
	
	/**
	 * With a null amr, columnCount stays 0, so each array has one slot and processRow writes no
	 * fields. Otherwise the report width is used unless it is 1 or less, in which case the column
	 * span is used: columns 2..6 give 5. Arrays get columnCount + 1 slots because column index 0
	 * is never read.
	 */
	public AnalyzeExcelRows(CSVWriter csvw, AnalyzeMergedRegions amr) {
		csvWriter = csvw;

		this.analyzeMergedRegions = amr;
		
		if (amr != null) {
			columnCount = amr.getReportWidth();
			if (columnCount <= 1) {
				columnCount = amr.getLastColumn() - amr.getFirstColumn() + 1;
			}
			
			lastGoodRow = amr.getLastGoodRow();
		}
		

		clearStatistics();
		values = new String[columnCount + 1];
		recurringCount = new int[columnCount + 1];
		columnOffset = 0;

		emptyCells = new boolean[columnCount + 1];
		errCol = new boolean[columnCount + 1];
		totalColumnCount = new long[columnCount + 1];
		totalColumnSum = new float[columnCount + 1];
		recurring = new boolean[columnCount + 1];
		initErrorMessages();
	}
	
	/**
	 * Only key membership is checked, against the upper-cased cell text.
	 */
	private void initErrorMessages() {
		errorMessage = new HashMap<String, Integer>();
		errorMessage.put("#MI", 0);
		errorMessage.put("#MISSING", 0);
		errorMessage.put("#N/A", 0);
		errorMessage.put("#DIV/0!", 0);
		errorMessage.put("#NUM!", 0);
		errorMessage.put("#REF!", 0);
		errorMessage.put("#NAME?", 0);
		errorMessage.put("#NULL", 0);
	}
	
	public void processRow(ExcelReaderRow row) {

		int colLast, colFirst;
		colLast = row.getLastCellNum();
		colFirst = row.getFirstCellNum();

 
        // Only a warning: the row is still processed. It names the first cell's column when that
        // lies left of the offset, or else the last cell's column.
        if (((colLast - colFirst) > (columnCount + 1)) || (colFirst  <  columnOffset)) {
			int rowNumber = row.getRowNum();
			String cl;

			if (colFirst < (columnOffset + 1)) {
				cl = CellReference.convertNumToColString(colFirst);
			}
			else {
				cl = CellReference.convertNumToColString(colLast -1);
			}
			System.out.println("Ill formated excel row " + Integer.toString(rowNumber) + " column " + cl  );
		}
        
        // Because i is incremented in the condition, the body sees i = 1..columnCount; with
        // columnCount 3 it reads cells 1, 2 and 3 and skips column 0.
        for (int i = 0; i++ < columnCount;) {
			String tempValue = "";

			ExcelReaderCell cell =row.getCellBlankAsNull(i + columnOffset);
			
			// A cell holding a single space counts as blank as well.
			if (cell == null || cell.getCellType() == ExcelReaderCell.ERCellType.BLANK || cell.toString().equals(" ") || cell.toString().equals("")) {                 
					if (!recurring[i]) {
						emptyCells[i] = true;
						nulCount[i]++;
						values[i] = "".intern();
					} else {
						// merged cell spanning rows - repeat the previous value
						recurringCount[i]++;
						// A merged cell spanning rows repeats the previous value, which is written
						// while values[i] stays unchanged.
						tempValue = values[i];
					}
			} else {
				if (cell.getCellType() == ExcelReaderCell.ERCellType.NUMERIC) {
					tempValue = cell.getValue().trim();
				
					if (!cell.isCellDateFormatted()) {
						if (cell.isInteger()) {
							// The sign is restored because the clean display text is used; the
							// written value becomes this normalized integer text.
							tempValue = (tempValue.startsWith("-") ? "-" : "") + cell.getCleanNumericDisplayValue();
							// A leading zero, as in 01, keeps the value from counting as an
							// integer, but 0 and 0.0 still count.
							if (tempValue.equals("0") || tempValue.equals("0.0") || !tempValue.startsWith("0")) intCount[i]++; // dont take 01 as number
						} else {
							floatCount[i]++;
						}
					} else {
						dateCount[i]++;
					}

					// values keeps the raw trimmed text, so a later recurring blank repeats that
					// text, not the normalized integer.
					values[i] = cell.getValue().trim();

				} else if (cell.getCellType() == ExcelReaderCell.ERCellType.BOOLEAN) {
					tempValue = cell.getValue();
					if (tempValue != null && !tempValue.equals("")) {
						values[i] = tempValue;
	
						if (tempValue.charAt(0) == '#') {
							if (errorMessage.containsKey(tempValue.toUpperCase()))
								hashCount[i]++;
						}
					}
					booleanCount[i]++;
				} else { // string cells try to guess
					tempValue = cell.getValue();
					// Numeric-looking strings add to the column sum; parse failures are ignored
					// and leave sum and count unchanged.
					if (ExcelReaderCell.isStringActuallyNumeric(tempValue)) {
						String cleanValue = cell.getCleanNumericDisplayValue();
						try {
							totalColumnSum[i] = (float) (totalColumnSum[i] + NumberParser.parseDouble(tempValue));
							totalColumnCount[i] = totalColumnCount[i] + 1;
						} catch (Exception e) {
						}
						// Text with a leading zero counts as an integer only if Integer.parseInt
						// accepts the clean value; otherwise it counts as a float.
						if (!cleanValue.equals("0") && !cleanValue.equals("0.0") && cleanValue.startsWith("0")) {
							try {
								Integer.parseInt(cleanValue);
								intCount[i]++;
							} catch (NumberFormatException e) {
								floatCount[i]++;
							}
						} else {
							intCount[i]++;
							totalColumnCount[i] = totalColumnCount[i] + 1;
						}
					}
					// In BI reports a lone comma or __NOT_APPLICABLE__ is written as an empty
					// field.
					if (isBIReport() && isBIEmpty(tempValue.trim())) {
						tempValue = "";
						values[i] = tempValue;
					} else if (tempValue != null && !tempValue.equals("")) {
						values[i] = tempValue;
						if (tempValue.charAt(0) == '#') { // Test if known error message
							if (errorMessage.containsKey(tempValue.toUpperCase()))
								hashCount[i]++;
						}
					}
					// Any cell reaching this branch that is not a STRING type is counted as an
					// error for its column.
					if (cell.getCellType() != ExcelReaderCell.ERCellType.STRING) {		
						if (!errCol[i]) {
							System.out.println("Unsupported cell type [" + cell.getCellType() + "] at cell [" + row.getRowNum() + ":" + cell.getColumnIndex() + "]");
							errCol[i] = true;
						}
						errCount[i]++;
					}				
				}
			}
			
			// Every column from the report's first one is written, empty ones included.
			if (csvWriter  != null) csvWriter.addMemberToCSVString(tempValue);
		}
	}
		
	
	/*
	 * returns false if no header row matching the report width is found
	 */
	
	public boolean moveAfterHeaderAndSetColumnsAndRowParams(UnifiedReader excelReader , int boundWidth, ExcelReaderRow rFirstRow) {		
		// The first pass tests rFirstRow itself, and every later pass reads a fresh row. Rows read
		// here are consumed, so later reads continue after the header.
		boolean firstPass = true;

		ExcelReaderRow row = rFirstRow;
		
		do {  
			if (firstPass) {
				firstPass = false;
			} else { 
				row = excelReader.getNextRow();								
			}
			if (row == null) {
				break;
			}
			rowLength = row.getLastCellNum();
			rowStart = row.getFirstCellNum();
		} while ( ((boundWidth <= 1) && ((rowLength - rowStart) < 2)) 
				     || (((rowLength-1) != boundWidth) && (boundWidth > 1)));
		
		if (row == null ) return false;
		
		headerRow = row;
		return true;
	}


	/**
	 * Unlike the constructor, the width here always comes from the column span, ignoring the
	 * report width.
	 */
	public void analyzeMergedRegions(AnalyzeMergedRegions amr) {
		this.analyzeMergedRegions = amr;
		if (amr != null) {
			this.columnCount = amr.getLastColumn() - amr.getFirstColumn() + 1;
			
			lastGoodRow = amr.getLastGoodRow();
			// The per-column arrays follow the new column count: the type counts start again and
			// the other arrays keep what they hold.
			clearStatistics();
			values = Arrays.copyOf(values, columnCount + 1);
			recurringCount = Arrays.copyOf(recurringCount, columnCount + 1);
			emptyCells = Arrays.copyOf(emptyCells, columnCount + 1);
			errCol = Arrays.copyOf(errCol, columnCount + 1);
			totalColumnCount = Arrays.copyOf(totalColumnCount, columnCount + 1);
			totalColumnSum = Arrays.copyOf(totalColumnSum, columnCount + 1);
			recurring = Arrays.copyOf(recurring, columnCount + 1);
		}
	}
	
	
	public boolean isBIReport() {
		return lastGoodRow > 0;
	}

	/**
	 * Markers are compared after the caller has trimmed the text.
	 */
	private boolean isBIEmpty(String test) {
		return (test.equalsIgnoreCase(",") || test.equalsIgnoreCase("__NOT_APPLICABLE__"));
	}
	
	public void close() {
		if (csvWriter != null) csvWriter.close();
	}

	public void csvWriteRow() {
		if (csvWriter  != null) csvWriter.writeRow();		
	}

	public ExcelReaderRow getHeaderRow() {
		return headerRow;
	}


	public int getRowLength() {
		return rowLength;
	}

	public int getRowStart() {
		return rowStart;
	}
	

	/**
	 * Only the type counters are reset, so statistics from a header row can be discarded before
	 * data rows arrive.
	 */
	public void clearStatistics() {
		intCount = new int[columnCount + 1];
		booleanCount = new int[columnCount + 1];
		nulCount = new int[columnCount + 1];
		floatCount = new int[columnCount + 1];
		dateCount = new int[columnCount + 1];
		errCount = new int[columnCount + 1];
		hashCount = new int[columnCount + 1];
	}

	/**
	 * Stores the given array itself, not a copy; processRow reads recurring[i] for cell column i.
	 */
	public void setRecurring(boolean[] recurring) {
		this.recurring = recurring;
	}

	public void processRowFlat(ExcelReaderRow row) {
		int lastField = row.getLastCellNum();

		// column 0 is skipped
		for (int col = 1; col < lastField; col++) {
			ExcelReaderCell cell = row.getCellBlankAsNull(col);
			String data;
			if (cell != null) data = cell.getValue();
			else data = "";

			if (csvWriter != null) csvWriter.addMemberToCSVString(data);
		}
	}
	
}
