/*
 * Profiles the rows of one spreadsheet sheet held in a CircularArrayQueue to find the header row
 * and the data row range, to classify each column's value type, and to find which column pairs
 * keep a one-to-one value mapping. analyzeHead picks the header from row-width statistics,
 * allocates the per-column counters and runs analyzeRelationship. That method feeds each data row
 * through prepareRow, which copies cell text into colText and counts types and distinct values,
 * and then through processRow, which pairs the colText entries across columns. analyzeTail walks
 * back from the queue's end, using the merged-region data built by getMergedRegionsReport, to set
 * the last valid row. setAndRetrieveColumnsType then turns the collected counts into one
 * ColumnType per column. A 90-second limit, slow-progress checks and heap checks can cut
 * relationship tracking short, which leaves partial results.
 */
package oracle.essbase.excel.analysis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderCell.ERCellType;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.util.ArrayOperations;
import oracle.essbase.excel.util.CircularArrayQueue;
import oracle.essbase.excel.util.DBXException;
import oracle.essbase.excel.util.NumberParser;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.CellRangeAddress;

public class SaxExcelAnalysis {

    private static CommonLogger LOG = CommonLogger.createLogger(SaxExcelAnalysis.class);

    /**
     * Row number of the first data row, the one after the header. analyzeHead reads zero here as
     * meaning the counters have not been allocated yet.
     */
    private int firstValidRowNum = 0;
    /**
     * The last zero-based row of an xlsx sheet, so every row passes the upper bound until the tail
     * is known.
     */
    private int lastValidRowNumber = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
    /**
     * Number of report columns; per-column arrays are used at indices 1..reportWidth. It starts as
     * the most frequent row cell count and is replaced by the header row's width once a header is
     * found.
     */
    private int reportWidth = 0;
    private int lastValidColumn = 0;
    private int firstValidColumn = 0;
    private ExcelReaderRow headerRow = null;
    public static int FREE_MEM_LOW_LIMIT = 90;
    public static int FREE_MEM_HIGH_LIMIT = 100;
    /**
     * Number of value pairs stored in the ColumnAnalysis maps so far, compared against
     * MAX_COMBINATIONS and the memory thresholds.
     */
    private int countCombinations;
    public ExcelReaderRow getFirstDataRow() {
        return firstDataRow;
    }


    /**
     * Text of the current row, one entry per column index, reused from row to row. A blank cell in
     * a recurring column leaves the previous row's text in place, which is how a vertically merged
     * value carries down to the rows it covers.
     */
    private ArrayList<String> colText = new ArrayList<String>();
    /**
     * Header cell strings for columns 0..reportWidth, with an empty string for a missing cell.
     */
    private ArrayList<String> headerText = new ArrayList<String>();
    /**
     * One ColumnAnalysis per source column, holding its value mappings toward every other column.
     */
    public ColumnAnalysis[] column;

    /**
     * Per-column counters, all sized maxColumn+1 by allocateArrays and filled by
     * checkMemberTypeAndAddToColText or setColumnCountFromColumnValues.
     */
    public boolean[] emptyCells;
    public int[] nulCount;
    public int[] intCount;
    public int[] floatCount;
    public int[] dateCount;
    public int[] hashCount;
    public int[] booleanCount;

    /**
     * Running sum and count of numeric values per column, for averages computed elsewhere.
     */
    public double[] totalColumnSum;
    public long[] totalColumnCount;

    /**
     * Marks columns for which the unsupported-cell-type message has already been printed, so it
     * prints once per column.
     */
    public boolean[] errCol;
    public int[] errCount;
    private int currentRowNum;
    /**
     * Used as a set of error tokens (only containsKey is used; the values are all 0), looked up
     * with the upper-cased cell text. It is static and is rebuilt by each constructor.
     */
    private static HashMap<String, Integer> errorMessage;
    public ColumnType[] columnType;
    /**
     * Columns covered by vertically merged cells. In these columns a blank cell counts toward
     * recurringCount instead of nulCount and keeps the previous text.
     */
    public boolean[] recurring;
    public int[] recurringCount; //No of times recurring column column value repeated
    public String dateFormatString;
    public int dateColumnId;
    private int reportFirstColumn;
    /**
     * Row number mapped to the first sheet column of a single-row horizontal merge found on that
     * row, filtered by getMergedRegionsReport.
     */
    public HashMap<Integer, Integer> badRows;
    ArrayList<CellRangeAddress> mergedRegions;
    /**
     * Per sheet column, the number of times each distinct text value occurred in the collected
     * data rows.
     */
    public HashMap<String, Integer>[] columnsValues;
    /**
     * Holds the mappings from one source column to the other columns. col.get(j) maps a value of
     * the source column to the first value seen beside it in column j. An entry becomes null once
     * the pair is found one-to-many or is skipped for memory.
     */
    public class ColumnAnalysis {
        public ArrayList<HashMap<String, String>> col = new ArrayList<HashMap<String, String>>();
        public HashMap<String, String> hash;
        public ColumnAnalysis() {
            // Sized from the outer reportWidth at the time of construction. Slot 0 receives hash
            // while it is still null, so the target columns occupy indices 1..reportWidth.
            col.ensureCapacity(reportWidth+1);
            col.add(hash);
            for (int i = 1; i <= reportWidth; i++) {
                hash = new HashMap<String, String>();
                col.add(i, hash);
            }
        }
    }

    private boolean analyzeWhileReading;
    public boolean analysisHeadDone;
    public boolean analysisTailDone;
    /**
     * Highest row whose values prepareRow has counted into columnsValues. Rows at or below it are
     * only copied into colText, so no row is counted twice.
     */
    private int lastRowNumPrepared;
    /**
     * Highest data row counted into columnsValues by either prepareRow or loadColumnValues. A
     * value below 1 makes setAndRetrieveColumnsType load the values from the queue.
     */
    private int lastRowNumCollected;
    /**
     * Highest row handled by processRow; older or repeated rows are ignored.
     */
    private int lastRowNumProcessed;
    private ExcelReaderRow firstDataRow;
    /**
     * Set whenever a merged region is seen, signalling the caller that another read pass is
     * wanted.
     */
    private boolean requiresAnotherPass;
    /**
     * Count of single-row wide merges lying inside the data range, subtracted from the report
     * length when columns are typed.
     */
    public int skippedRows;
    /**
     * Cell reference of the first data row found wider than both reportWidth and the header; null
     * until one is found.
     */
    private String reportSizeWarning;
    /**
     * Per report column, how many single-row horizontal merges cover it, after normalization in
     * getMergedRegionsReport.
     */
    public int[] widthMergeCount;

    /**
     * Count of merged regions (other than single-row horizontal ones) covering each queued row,
     * indexed by the row number minus mergedCellsInRowStartRow.
     */
    private int[] mergedCellsInRow;
    private int mergedCellsInRowStartRow;
    /**
     * Stage of the memory-saving logic. While it is 2 or less, new value pairs are still stored; 3
     * blocks storage and lets forceActivateSkipAllCombinationsIfNeeded drop all maps.
     */
    private int countCombinationsOptimized = 0;
    private Runtime runtime = Runtime.getRuntime();
    /**
     * nanoTime of the last heap check that entered the optimization path, used only to print the
     * interval between checks.
     */
    private long lastEntryTime = -1;
    final int MAX_COMBINATIONS = 9000000;
    private long startTimeMS = 0;
    /**
     * Analysis time budget of 90 seconds, measured from the first initColumnAnalysis call.
     */
    private long maxAnalysisTimeMS = 90*1000L;
    private boolean analysisTimeExceeded = false;
    private boolean analysisAborted = false;
    
    /**
     * Free-heap levels in MB. The first trips optimization, and the second is the level still
     * counted as low after a garbage collection.
     */
    final long minimalMemoryTripMB = 100;
    final long minimalMemoryAfterGCMB = 130;
    
    private boolean fastAnalysis = true;
    
    public boolean isFastAnalysis() {
        return fastAnalysis;
    }

    /**
     * Stores the flag that isFastAnalysis returns.
     */
    public void setProcessHeadOnly(boolean fastAnalysis) {
        this.fastAnalysis = fastAnalysis;
    }

    public boolean isAnalysisAborted() {
        return analysisAborted;
    }

    /**
     * Also forces the optimization stage to 3, whatever flag is passed, so no new value pairs are
     * stored afterwards.
     */
    public void setAnalysisAborted(boolean analysisAborted) {
        this.analysisAborted = analysisAborted;
        countCombinationsOptimized = 3;
    }

    public int[] getWidthMergeCount() {
        return widthMergeCount;
    }


    /**
     * analyzeWhileReading selects the path in prepareRow. With true, rows are typed and their
     * values counted as they are prepared. With false, cell text is only copied into colText.
     */
    public SaxExcelAnalysis(boolean analyzeWhileReading) {
        firstValidRowNum = 0;
        lastValidRowNumber = SpreadsheetVersion.EXCEL2007.getLastRowIndex();
        reportWidth = 0;
        lastValidColumn = 0;
        firstValidColumn=0;
        headerRow = null;
        initErrorMessages();
        this.analyzeWhileReading = analyzeWhileReading;
        lastRowNumPrepared = 0;
        lastRowNumProcessed = 0;
    }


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

    /**
     * Every counter gets maxColumn+1 slots so columns can be indexed from 1. recurring is kept if
     * it already exists, because setMergedRegionsColumns may have filled it first. colText is
     * appended to rather than replaced, so each call adds maxColumn+1 more empty entries.
     */
    void allocateArrays(int maxColumn) {

        intCount = new int[maxColumn + 1];
        nulCount = new int[maxColumn + 1];
        floatCount = new int[maxColumn + 1];
        dateCount = new int[maxColumn + 1];
        booleanCount = new int[maxColumn + 1];
        errCount = new int[maxColumn + 1];
        hashCount = new int[maxColumn + 1];
        errCol = new boolean[maxColumn + 1];
        if (recurring == null) {
            recurring = new boolean[maxColumn + 1];
        }
        recurringCount = new int[maxColumn + 1];
        emptyCells = new boolean[maxColumn + 1];
        totalColumnCount = new long[maxColumn + 1];
        totalColumnSum = new double[maxColumn + 1];
        colText.ensureCapacity(maxColumn + 1);
        for(int col = 0; col < (maxColumn + 1); col++ )
            colText.add("");
    }

    /**
     * Pairs excluded from relationship tracking to save memory; both [i][j] and [j][i] are set
     * together.
     */
    private boolean[][] skipCombination;
    /**
     * o2m[i][j] becomes true once one value of column i has been seen beside two different values
     * of column j.
     */
    public boolean[][] o2m;
    /**
     * Each call discards all relationship state. columnsValues survives if it already exists, so
     * value counts gathered before are kept. startTimeMS is set only on the first call, so the
     * timeout spans every later pass.
     */
    void initColumnAnalysis(int maxColumn) {
        skipCombination = new boolean[maxColumn + 1][maxColumn + 1];
        o2m = new boolean[maxColumn + 1][maxColumn + 1];
        column = new ColumnAnalysis[maxColumn + 1];
        lastRowNumProcessed = 0;
        if (columnsValues == null)
            columnsValues = new HashMap[maxColumn+1];
        for(int col = 0; col < (maxColumn + 1); col++ ) {
            column[col] = new ColumnAnalysis();
            if (columnsValues[col] == null)
                columnsValues[col] = new HashMap<String, Integer>();
        }
        if (startTimeMS == 0)  
            startTimeMS = System.currentTimeMillis();
    }
    
    /**
     * Up to two attempts are made. The first scans from the queue start for the first row at least
     * reportWidth wide (and wider than 1) and takes it as the header, with the next row as the
     * first data row. If no usable header with more than one field results, reportWidth is
     * recomputed from the actual-count statistics, and a value below 2 clears headerRow. When the
     * row after a candidate header is missing or holds at most one field, the continue retests
     * that row as a header candidate; for example, a lone title line below a wide row becomes the
     * next candidate.
     */
    public void analyzeHead(CircularArrayQueue queue, SaxExcelStatistics statistics) {

        reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics());
        lastValidColumn = statistics.getRowCellLastStatistics()[reportWidth];
        firstValidColumn = statistics.getRowCellFirstStatistics()[reportWidth];
        for (int attempt = 0; (headerRow == null && attempt < 2); attempt++) {
             ExcelReaderRow row = queue.peekStart();
             while (row != null) {
                 int rowWidth = (row.getLastCellNum() - row.getFirstCellNum());
                 if (rowWidth < reportWidth || rowWidth <= 1) {
                     row = queue.peekNext();
                     continue;
                 } else {
                     headerRow = row;
                     headerText.clear();
                     for(int col = 0; col <= reportWidth; col++ ) {
                         ExcelReaderCell cell = row.getCell(col);
                         headerText.add(cell == null ? "" : cell.toString());
                     }
                     firstDataRow = row = queue.peekNext();
                     if ( row == null || row.getNumberOfFields() <= 1) {
                         continue;
                     }
                     reportWidth = rowWidth;
                     firstValidRowNum = row.getRowNum();
                     allocateArrays(headerRow.getNumberOfFields());
                     initColumnAnalysis(headerRow.getNumberOfFields());
                 }
                 break;
             }
             if (headerRow != null && headerRow.getNumberOfFields() > 1)
                 break;
             reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellActualCountStatistics());
             if (reportWidth < 2) 
                 headerRow = null;
        }
        if (headerRow != null && headerRow.getNumberOfFields() > 1) {
            // Still zero here means the loop never allocated the counters, for instance when the
            // row after the header was missing.
            if (firstValidRowNum == 0) {
                allocateArrays(headerRow.getNumberOfFields());
                initColumnAnalysis(headerRow.getNumberOfFields());
            }
            // The header's first cell index overrides the statistics-based first column, and all
            // later column offsets are taken from it.
            reportFirstColumn = firstValidColumn = headerRow.getFirstCellNum();
            analyzeRelationship(queue);
        }
        // Set even when no header was found, so callers can tell that the head stage has run.
        analysisHeadDone = true;
    }
    
    private void print(String message) {
        System.out.println(message);
    }
    private void resetColumnsNames() {
        for(int col = 0; col < columnsValues.length; col++)
            if (columnsValues[col] != null) 
                columnsValues[col].clear();
            
    }
    /**
     * Finds the last data row by walking backward from the queue's end. A row qualifies when its
     * field count, plus the merged cells covering it, reaches reportWidth or the most common cell
     * count, and at least one fifth of it is real cells. For example, with reportWidth 10, a row
     * with 10 fields and 2 real cells qualifies (2*5 = 10), while one with 1 real cell does not
     * unless the other width is 5 or less.
     */
    public void analyzeTail(CircularArrayQueue queue, SaxExcelStatistics statistics, ArrayList<CellRangeAddress> mergedRegions, int lastIndex) {
        ArrayOperations.getIndexOfMax(statistics.getRowFirstCellStatistics());
        ArrayOperations.getIndexOfMax(statistics.getRowLastCellStatistics());
        int actualReportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics());

        actualReportWidth = actualReportWidth - reportFirstColumn;

        if (intCount != null && intCount.length > 4)
            print("analyzeTail - intCount[4]=" + intCount[4]);
        
        ExcelReaderRow row = queue.peekEnd();
        if (row != null)
            lastValidRowNumber = row.getRowNum();
        // The first non-empty merged list is kept. A later call does not replace it, so
        // getMergedRegionsReport keeps working on that list.
        if (this.mergedRegions == null && mergedRegions != null && mergedRegions.size() > 0)
            this.mergedRegions =  mergedRegions;
        // Builds badRows, widthMergeCount and mergedCellsInRow for the queued rows. A DBXException
        // is printed and the walk goes on without that data.
        if (mergedRegions != null && mergedRegions.size() > 0) 
            try {
                getMergedRegionsReport(queue.size(), lastIndex);
            } catch (DBXException e) {
                e.printStackTrace();
            }

        for (; row != null; row = queue.peekPrev()) {
            int rowNum = row.getRowNum();
            int fldCnt = row.getNumberOfFields();

            int mIndex = rowNum - mergedCellsInRowStartRow;
            int countRealCells = row.getNumberOfRealCells();
            if (mergedCellsInRow != null) {
                // The row offset is clamped into the array, so rows outside the window use the
                // count of the nearest end.
                if (areMergedCellsInRow){
                    if (mIndex < 0)
                        mIndex = 0;
                    else if (mIndex >= mergedCellsInRow.length) {
                        mIndex = mergedCellsInRow.length - 1;
                    }
                    fldCnt += mergedCellsInRow[mIndex];
                }
            }

                if (fldCnt >= reportWidth || fldCnt >= actualReportWidth) {
                    if (countRealCells*5 >= reportWidth || countRealCells*5 >= actualReportWidth) {
                        lastValidRowNumber = rowNum;
                        break;
                    }
                }
        }
        // When no row qualified, or the walk stopped at the header, the last queued row is used
        // instead.
        if (row == null || row == headerRow) {
            row = queue.peekEnd();
            if (row != null)
                lastValidRowNumber = row.getRowNum();
        }
        analysisTailDone = true;
    }
    
    /**
     * With merged regions present, removes the empty-text entry from the value counts of recurring
     * columns 1..reportWidth-1, since their blanks stand for the merged value above.
     */
    public void removeBlanksIfRecurring() {
        if (this.mergedRegions == null || this.mergedRegions.size() == 0 || recurring == null)
            return;
        for(int col=1; col < reportWidth; col++) {
            if (this.recurring[col] && columnsValues[col].containsKey(""))
                columnsValues[col].remove("");
        }
    }
    
    /**
     * Resets the relationship state, then visits the queued rows after the header and up to
     * lastValidRowNumber, skipping bad rows. Each row is prepared and, if prepareRow accepts it,
     * paired by processRow. The loop stops early on timeout or abort; after an abort the
     * relationship maps are dropped.
     */
    public void analyzeRelationship(CircularArrayQueue queue) {
        ExcelReaderRow row = queue.peekStart();
        initColumnAnalysis(reportWidth);
        while( row != null && !analysisTimeExceeded) {
            int rowNum = row.getRowNum();
            if ( rowNum > headerRow.getRowNum()) {
                if (rowNum <= lastValidRowNumber) {
                    if (!isBadRow(rowNum)) {
                        if (prepareRow(row, true)) 
                            processRow(row);
                    }
                }
            }
            if (analysisAborted)
                break;
            row = queue.peekNext();
        }
        if (analysisAborted)
            forceActivateSkipAllCombinationsIfNeeded();
    }

    public int getFirstValidRow() {
        return firstValidRowNum;
    }

    public int getReportWidth() {
        return reportWidth;
    }

    public int getFirstValidColumn() {
        return firstValidColumn;
    }

    public ExcelReaderRow getHeaderRow() {
        return headerRow;
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String formatString) {
        this.dateFormatString = formatString;
    }

    public int getDateColumnId() {
        return dateColumnId;
    }

    public void setDateColumnId(int id) {
        dateColumnId = id;
    }

    /**
     * Rebuilds the type counters from the distinct-value counts instead of from single cells.
     * Report column i reads sheet column i+firstValidColumn-1. If every distinct value parses as a
     * date, the column counts as all dates, for example 10 for rows 2..11. If it holds under 3
     * values that are all true/false, it counts as all boolean. Otherwise each distinct value adds
     * its occurrence count to the counter for its type. Text values add to no counter.
     */
    public void setColumnCountFromColumnValues() {
        allocateArrays(reportWidth);
        // The range used for the whole-column counts ends at the last row counted by prepareRow.
        lastValidRowNumber = this.lastRowNumPrepared;
        for(int i=1; i <= reportWidth; i++) {
            HashMap<String, Integer> currentMap = columnsValues[i + firstValidColumn - 1];
            Set<String> keySet = currentMap.keySet();
            String formatString = searchForValidDateFormatString(keySet);
            if ( formatString != null && formatString != "") {
                dateCount[i] = (lastValidRowNumber - firstValidRowNum) + 1;
                setDateFormatString(formatString);
                setDateColumnId(i);
            } else {
                if ( keySet.size() < 3 && booleanValues(keySet)) {
                    booleanCount[i] = (lastValidRowNumber - firstValidRowNum) + 1;
                } else {
                    for ( Map.Entry<String, Integer> entry : currentMap.entrySet()) {
                        switch (valueType(entry.getKey())) {
                            case INTEGER:
                                intCount[i] += entry.getValue();
                                // The sum is weighted by occurrences; a value "5" seen 3 times
                                // adds 15 to the sum and 3 to the count.
                                totalColumnSum[i] += NumberParser.parseDouble(entry.getKey())*entry.getValue();                            
                                totalColumnCount[i] += entry.getValue();
                                break;
                            case FLOAT:
                                floatCount[i] += entry.getValue();
                                totalColumnSum[i] += NumberParser.parseDouble(entry.getKey())*entry.getValue();
                                totalColumnCount[i] += entry.getValue();
                                break;
                            case EMPTY:
                                nulCount[i] += entry.getValue();
                                break;
                            case DATE:
                            case TIME:
                                dateCount[i] += entry.getValue();
                                break;
                            case OUT_OF_RANGE:
                                // Error tokens add to both errCount and hashCount.
                                errCount[i] += entry.getValue();
                                hashCount[i] += entry.getValue();
                                break;
                        
                        }
                    }
                }
            }      
        }       
    }
    
    /**
     * True only when the set is non-empty and every value equals true or false, ignoring case.
     */
    private boolean booleanValues(Set<String> keySet) {
        for (String value : keySet)
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                return false;
        return keySet.size() > 0;
    }
    /**
     * Classifies one distinct text. Null, empty or BI-empty markers give EMPTY. A numeric value
     * that is a long gives INTEGER unless it has a leading 0 and more than one character, which
     * gives TEXT; "0" stays INTEGER. Other numeric values give INTEGER when they end in ".0" and
     * FLOAT otherwise, so "3.0" gives INTEGER and "3.5" gives FLOAT. Text starting with '#' gives
     * OUT_OF_RANGE only when it is a known error token, such as "#N/A"; all other text gives TEXT.
     */
    private ColumnType valueType(String value) {
         if ( value == null || value.isEmpty() || isBIEmpty(value)) 
             return ColumnType.EMPTY;
         else if (NumberParser.isNumeric(value)) {
             if ( NumberParser.isLong(value)) {
                 if (value.startsWith("0") && value.length() > 1)
                     return ColumnType.TEXT;
                 else
                     return ColumnType.INTEGER;
             } else {
                 if (value.endsWith(".0"))
                     return ColumnType.INTEGER;
                 else
                     return ColumnType.FLOAT;
             }
         }  else if (value.charAt(0) == '#'){
             if(errorMessage.containsKey(value.toUpperCase()))
                 return ColumnType.OUT_OF_RANGE;
             else
                 return ColumnType.TEXT;
         } return ColumnType.TEXT;
        
    }
    /**
     * Returns one type per report column, from index 1. If the counters were never allocated,
     * every column is UNKNOWN. A column is numeric when its int, float, blank, error and hash
     * counts cover the report length, where blanks come from recurringCount for recurring columns.
     * For example, with a length of 10, 7 integers and 3 blanks give INTEGER. Dates and then
     * booleans are tried the same way. The last fallback searches the column's queued values for a
     * date format and otherwise gives TEXT.
     */
    public ColumnType[] setAndRetrieveColumnsType(CircularArrayQueue queue) {
        columnType = new ColumnType[reportWidth+1];
        if (intCount == null) {
            for(int i=1; i <= reportWidth; i++) {
                columnType[i] = ColumnType.UNKNOWN;
            }
            return columnType;
        }
        if (lastRowNumCollected < 1) {
            loadColumnValues(queue);
        }
        // Report length is the rows from the first data row to the last collected row, less the
        // rows skipped for wide merges.
        int reportLength = lastRowNumCollected - firstValidRowNum - skippedRows;
        setColumnCountFromColumnValues();
        for(int i=1; i <= reportWidth; i++) {
            if (intCount[i] + floatCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= reportLength) {
                if (floatCount[i] > 0) {
                    columnType[i] = ColumnType.FLOAT;
                } else if (intCount[i] > 0) {
                    columnType[i] = ColumnType.INTEGER;
                } else {
                    // A column made only of error tokens is UNKNOWN when their count reaches
                    // lastValidRowNumber and EMPTY otherwise.
                    if ((errCount[i] + hashCount[i]) >= lastValidRowNumber )
                        columnType[i] = ColumnType.UNKNOWN;
                    else
                        columnType[i] = ColumnType.EMPTY;
                }
            } else if ( dateCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= reportLength) {
                // Any date format already recorded, even from another column, makes this column
                // DATE without testing its own values.
                if ( getDateFormatString() != null && !getDateFormatString().equals("") ) {
                    columnType[i] = ColumnType.DATE;
                } else {
                    String formatString = searchForValidDateFormatString(queue.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
                    if ( formatString != null && !formatString.equals("")) {
                        columnType[i] = ColumnType.DATE;
                        
                        setDateFormatString(formatString);
                        setDateColumnId(i);
                    } else {
                        columnType[i] = ColumnType.TEXT;
                    }
                }
            } else if (booleanCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >= reportLength) {
                columnType[i] = ColumnType.BOOLEAN;
            } else {
                String formatString = searchForValidDateFormatString(queue.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
                if ( formatString != null && formatString != "") {
                    columnType[i] = ColumnType.DATE;
                    setDateFormatString(formatString);
                    setDateColumnId(i);
                } else
                    columnType[i] = ColumnType.TEXT;
            }
        }
        
        return columnType;
    }

    /**
     * Counts the text of each queued row after the header and past lastRowNumCollected, skipping
     * bad rows, into columnsValues for the report's sheet columns. addToColText is used, so
     * recurring blanks count as the carried-down value.
     */
    private void loadColumnValues(CircularArrayQueue queue) {

        ExcelReaderRow row = queue.peekStart();
        int fromColumn = firstValidColumn;
        int toColumn = firstValidColumn + reportWidth -1;
        while( row != null) {
            int rowNum = row.getRowNum();
            if ( rowNum > headerRow.getRowNum()) {
                if (rowNum > lastRowNumCollected) {
                    if (!isBadRow(rowNum)) {
                        lastRowNumCollected = rowNum;
                        for(int col = fromColumn; col <= toColumn; col++ ) {
                            String name = addToColText(col, row.getCell(col));
                       
                            int num = 0;
                            if (columnsValues[col].get(name) != null)
                                num = columnsValues[col].get(name);
                            columnsValues[col].put(name, num + 1);
                        }
                    }
                }
            }
            row = queue.peekNext();
        }       
    }
    
    /**
     * Tries the date formats of every available locale, in styles FULL through SHORT. It returns
     * the pattern of the first format under which every non-empty value parses and none gives a
     * year before 1900, since Date.getYear counts years from 1900 and 1850 would give -50. A null
     * or empty set, or no matching format, returns an empty string.
     */
    private static String searchForValidDateFormatString(Set<String> keySet) {
        DateFormat df = null;
        if (keySet == null || keySet.size() == 0)
            return "";
        for(Locale locale : DateFormat.getAvailableLocales()) {
            for(int type = DateFormat.FULL ; type <= DateFormat.SHORT; type++){
                df = DateFormat.getDateInstance(type, locale);
                try {
                    for(String str : keySet) {
                        if (str !=null && !str.isEmpty()) {
                            Date date = df.parse(str);
                            int year = date.getYear();
                            if (year < 0)
                                throw new ParseException("Invalid Year", 0) ;
                        }
                    }
                } catch (ParseException pe) {
                    df = null;
                    continue;
                }
                return ((SimpleDateFormat)df).toPattern();
            }
        }
        return "";
    }
    
    /**
     * Slow-progress tracking. Every 10 seconds the row rate is checked against
     * minimalRowsPerSecond, and each slow interval adds a failure.
     */
    final long maxPerformanceFailCount = 4;
    long printTime = 0;
    long startAnalysisTime = 0;
    long performanceFailCount = 0;
    int previousRowNumber = 0;
    final long minimalRowsPerSecond = 100;
    /**
     * Copies the row's report columns into colText and returns false when the row should not be
     * paired. That happens on abort, after the 90-second budget (which is logged once), or once 8
     * slow intervals have been recorded. With analyzeWhileReading, a row not yet prepared has its
     * cells typed and its values counted. The counting stops for the header and after more than
     * maxPerformanceFailCount slow intervals. A row already prepared is only copied.
     */
    public boolean prepareRow(ExcelReaderRow row, boolean verbose) {
        if (analysisAborted)
            return false;
        currentRowNum = row.getRowNum();
        int fromColumn = firstValidColumn;
        int toColumn = firstValidColumn + reportWidth -1;
        // Check for Timeout
        long currentTime = System.currentTimeMillis();
        if ( currentTime - startTimeMS > maxAnalysisTimeMS ) {
            if (!analysisTimeExceeded) {
                System.out.println("Stopped analysis process since it exceeded max analysis time - return partial analysis");
                LOG.warn("Stopped analysis process since it exceeded max analysis time - return partial analysis");
                analysisTimeExceeded = true;
            }
            return false;
        }
        
        if (!analyzeWhileReading) {
            for(int col = fromColumn; col <= toColumn; col++ ) {
                addToColText(col, row.getCell(col));
            }
        } else {
            boolean isHeaderRow = row.getRowNum() <= headerRow.getRowNum();
            // Records only the first data row that is wider than both reportWidth and the header,
            // as a cell reference built by getErrorLocation.
            if ( (reportSizeWarning == null || reportSizeWarning.isEmpty()) 
                    && ((analysisHeadDone || reportWidth > 0) && !isHeaderRow) 
                    && row.getNumberOfFields() > reportWidth  
                    && headerRow != null && row.getNumberOfFields() > headerRow.getNumberOfFields())
                this.reportSizeWarning = getErrorLocation(row);
            if (currentRowNum > lastRowNumPrepared && verbose) {
                // Optimization
                if (currentRowNum == firstValidRowNum)
                    for(int col = 0; col < colText.size(); col++ )
                        colText.set(col,"");
                for(int col = fromColumn; col <= toColumn; col++ ) {
                    int num = 0;
                    String name = checkMemberTypeAndAddToColText(col, row.getCell(col));
                    // A value over 1024 characters ends the row here, so the remaining columns
                    // keep the previous row's text and are not counted.
                    if (name == null)
                        break;
                     
                    if (!isHeaderRow &&  verbose 
                            && performanceFailCount <= maxPerformanceFailCount){
                    
                    
                        if (columnsValues[col].get(name) != null) 
                            num = columnsValues[col].get(name);
                        columnsValues[col].put(name, num + 1);
                    }
                }
                lastRowNumPrepared = currentRowNum;
                // Rows counted here are not counted again by loadColumnValues.
                if (!isHeaderRow && performanceFailCount <= maxPerformanceFailCount && lastRowNumCollected < currentRowNum)
                    lastRowNumCollected = currentRowNum;
            } else {
                if (!isHeaderRow && verbose && lastRowNumCollected < currentRowNum) 
                    lastRowNumCollected = currentRowNum;
                for(int col = fromColumn; col <= toColumn; col++ ) {
                    addToColText(col, row.getCell(col));
                }
            }
        }
        long now = System.currentTimeMillis();
        if ( now > printTime + 10000) {
            if (printTime == 0) {
                System.out.println("analyzeWhileReading=" + analyzeWhileReading);
                startAnalysisTime = now;
            }
            else {
                long elapseTime = now - printTime;
                // Integer rows per second over the interval; for example, 800 rows in 10 seconds
                // gives 80, which is below 100 and counts as a failure.
                if (elapseTime >= 10*1000 && (currentRowNum - previousRowNumber)/(elapseTime / 1000) < minimalRowsPerSecond) {
                    System.out.println("Processing row " + currentRowNum + " is too slow (usualy memory size issue)");
                    if (performanceFailCount == maxPerformanceFailCount) {
                        System.out.println("Optimize blocked member collection due to memory issues");
                        LOG.warn("Optimize blocked member collection due to memory issues");
                    }
                    performanceFailCount++;
                    // From the fifth slow interval on, value counting has stopped, and the
                    // relationship maps are dropped if the optimization stage is already past 2.
                    if (performanceFailCount > maxPerformanceFailCount) {
                        forceActivateSkipAllCombinationsIfNeeded();
                    }
                } else {
                    System.out.println("Processing row " + currentRowNum);
                } 
            }
            printTime = now;
            previousRowNumber = currentRowNum;
        }
        return performanceFailCount < 8;
    }

    /**
     * Joins the column letters for the row's last cell number with the row number as stored, so 3
     * and 5 give "D5".
     */
    private String getErrorLocation(ExcelReaderRow row) {
        return CellReference.convertNumToColString(row.getLastCellNum()) + row.getRowNum();
    }
    boolean ignoreEmpty = true;
    private int currentRow;
    /**
     * Set once any merged region other than a single-row horizontal one covers a queued row, which
     * enables the merge adjustment in analyzeTail.
     */
    private boolean areMergedCellsInRow;
    
    /**
     * For each column pair i<j that is not skipped, it tracks in both directions whether each
     * value keeps one partner. The first value seen beside a given value is stored, with both
     * strings interned. A different partner later flags the direction in o2m and drops its map.
     * Rows already processed, or a run without maps, timeout or abort, are ignored. Every 64th row
     * the heap is checked.
     */
    public void processRow(ExcelReaderRow row) {
        if (row.getRowNum() <= lastRowNumProcessed || skipCombination == null || analysisTimeExceeded 
                || analysisAborted)
            return;
        lastRowNumProcessed = row.getRowNum();
        // Total combinations optimization
        for(int i=1; i <= reportWidth; i++) {
            // do not compare srouce and target if flipped already
            String coli = colText.get(i);
            if (coli.length() > 1024)
                System.out.println("Size of member coli (" + coli.length()+ ") larger than 1024 in col(" + i + ")");
            // A blank is skipped only when blanks are rare in the column, meaning their count
            // times 50 is below the row number. For example, 10 blanks by row 1000 gives 500 <
            // 1000, so the blank is skipped.
            if (ignoreEmpty && coli != null && (coli.equals("") && columnsValues[i] != null && columnsValues[i].get("") != null 
                    && (columnsValues[i].get("")*50)  < lastRowNumProcessed ))
                continue;    
            for(int j=i+1; j <= reportWidth; j++) 
                if ( !skipCombination[i][j] && !skipCombination[j][i]) {
                    String colj = colText.get(j);
                    if (colj.length() > 1024)
                        System.out.println("Size of member colj (" + colj.length() + ") larger than 1024 in col(" + j + ")");
                    if (ignoreEmpty && colj != null && (colj.equals("") && columnsValues[j] != null && columnsValues[j].get("") != null 
                            && (columnsValues[j].get("")*50)  < lastRowNumProcessed ))
                        continue;
                    if (!o2m[i][j]) { // check source/target already matched                
                        if (column[i].col.get(j).get(coli) == null || column[i].col.get(j).get(coli).equals("")) {    
                            // From stage 3 on, unseen values are no longer stored, but pairs
                            // already stored can still be found one-to-many.
                            if (countCombinationsOptimized <= 2) {
                                countCombinations ++;
                                column[i].col.get(j).put(coli.intern(), colj.intern());
                            }
                        } else {
                            if(!column[i].col.get(j).get(coli).equals(colj)) {
                                o2m[i][j] = true;
                                column[i].col.set(j, null);
                            }
                        }
                    }
                    if (!o2m[j][i]) { // check source/target already matched
                        if (column[j].col.get(i).get(colj) == null || column[j].col.get(i).get(colj).equals("") ) {
                            if (countCombinationsOptimized <= 2) {
                                countCombinations ++;
                                column[j].col.get(i).put(colj.intern(), coli.intern());
                            }
                        } else {
                            if(!column[j].col.get(i).get(colj).equals(coli)) {
                                o2m[j][i] = true;
                                column[j].col.set(i, null);
                            }
                        }
                    }
                }
        }
        currentRow = row.getRowNum();
        if (currentRow % 64 == 0)
            activateSkipCombinationsIfNeeded();
    }
    
    /**
     * Heap still obtainable in MB, that is, max minus used. For example, a max of 1024, a total of
     * 512 and 128 free give 640.
     */
    private int getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();

        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        
        return (int)((runtime.maxMemory() - (allocatedMemory - freeMemory))/1048576);
    }

    /**
     * Acts only once the optimization stage is past 2. It drops the skip matrix and all value
     * maps, after which processRow returns at once.
     */
    public void forceActivateSkipAllCombinationsIfNeeded() {
        if (countCombinationsOptimized <= 2)
            return;
        
        skipCombination = null;
        column = null;
        
    }    
    /**
     * Runs at most once per 64 rows and only while the stage is 2 or less. When pairs exceed
     * MAX_COMBINATIONS, or pass 300000 with at most 130MB free, or free heap is at most 100MB,
     * every pair involving a column whose float count reaches the rows seen so far is skipped and
     * its maps dropped. It then collects garbage and measures again. Low heap still raises the
     * stage. Exceeding the cap, or a raised stage with nothing newly dropped, sets stage 3 and
     * blocks further storage.
     */
    private void activateSkipCombinationsIfNeeded() {
        
        boolean justActivated = false;
        long thisRowCount = (long)currentRow - (long)firstValidRowNum; 
        long prevEntryTime = this.lastEntryTime;
        int currentW = reportWidth;
        if (countCombinationsOptimized > 2)
            return;
        long freeMemory = runtime.freeMemory()/1048576L;
        long maxMemory = runtime.maxMemory()/1048576L;
        long totalMemory = runtime.totalMemory()/1048576L;
        // At stage 1 the check runs only if the pair cap or the 100MB trip level is reached; at
        // other stages it always runs.
        if ((countCombinationsOptimized != 1) ||
            (countCombinations >= MAX_COMBINATIONS ||
             freeMemory <= minimalMemoryTripMB )) {

            this.lastEntryTime = System.nanoTime();
        
            if (countCombinations > MAX_COMBINATIONS || countCombinations > 300 * 1000 && freeMemory <= minimalMemoryAfterGCMB || freeMemory <= minimalMemoryTripMB) {
                System.out.println("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= " + countCombinationsOptimized);
                System.out.print("Opt: freeMemory= " + freeMemory + "MB, totalMemory= " + totalMemory 
                        + "MB, maxMemory= " + maxMemory + "MB");
                for(int i=1; i <= currentW; i++) {
                    for(int j=i+1; j <= currentW; j++) 
                        if ( !skipCombination[i][j] && !skipCombination[j][i] 
                                && ( !skipCombination[i][j] && ! skipCombination[j][i])
                                && (floatCount[i] >= thisRowCount 
                                || floatCount[j] >= thisRowCount ) ) {
                            skipCombination[i][j] = true;
                            skipCombination[j][i] = true;
                            column[i].col.set(j, null);
                            column[j].col.set(i, null);
                            justActivated = true;
                        }
                }
                // verification of memory availablity
                System.gc();
                Thread.yield();
                freeMemory = runtime.freeMemory()/1048576L;
                totalMemory = runtime.totalMemory()/1048576L;
                // Still low means at most 130MB free, or a heap above 80% of max with under 200MB
                // free.
                if ( freeMemory <= minimalMemoryAfterGCMB || totalMemory > maxMemory * 8 / 10 && freeMemory < 200) {
                    countCombinationsOptimized++;
                }
                System.out.println("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= " + countCombinationsOptimized);
                System.out.print("Opt: freeMemory= " + freeMemory + "MB, totalMemory= " + totalMemory + "MB, maxMemory= " + maxMemory + "MB");
                System.out.println("Opt: Time from last optimize [ms]= " + (this.lastEntryTime - prevEntryTime) / 1000000);
                if (countCombinations > MAX_COMBINATIONS || countCombinationsOptimized > 0 && !justActivated) {
                    countCombinationsOptimized = 3;
                    System.out.println("Optimize blocked correlation analysis due to memory issues");
                    LOG.warn("Optimize blocked correlation analysis due to memory issues");
                }
            }
        }
    }  

    /**
     * Types one cell, counts it, stores its text in colText and returns that text, or null for a
     * value over 1024 characters. A blank in a non-recurring column counts as null and empty text.
     * In a recurring column it counts toward recurringCount and keeps the previous text. Numeric
     * cells count as date, integer or float. Boolean cells always count as boolean. Other cells
     * may also count as numbers when their text is numeric, and non-string cells count as errors.
     */
    private String checkMemberTypeAndAddToColText(int col, ExcelReaderCell cell) {
        String emptyString = "";
        if (cell == null || cell.getCellType() == ERCellType.BLANK || cell.toString() == null || cell.toString().equals(" "))  {
            if (col <= reportWidth) { // null can be returned for value 1,,2 -> no cell 
                if (!recurring[col]) {
                    emptyCells[col] = true; 
                    nulCount[col] ++;
                    colText.set(col, emptyString.intern());
                } else {
                    recurringCount[col]++;
                }
            }
        } else {
            String value = cell.toString();
            if (value != null && (value.length() > 1024)) {
                return null;
            }
            if (cell.getCellType() == ERCellType.NUMERIC) {
                if (!cell.isCellDateFormatted()) {
                    boolean isInt = cell.isInteger();
                    if (isInt) {
                        String cellDisplayValue = cell.getCleanNumericDisplayValue();
                        // An integer whose display value starts with 0, other than "0" or "0.0",
                        // is not counted as any type.
                        if (cellDisplayValue.equals("0") || cellDisplayValue.equals("0.0") || !cellDisplayValue.startsWith("0")) {
                            intCount[col] ++;
                        } else {
                            System.out.println("undefined ==>>" + cellDisplayValue + " at " + col);
                        }
                    }
                    else
                        floatCount[col] ++;
                } else {
                    dateCount[col] ++;
                }
                colText.set(col, cell.getValue().trim());
            } else if (cell.getCellType() == ERCellType.BOOLEAN) {
                String valueStr = cell.getValue().trim();
                if (valueStr != null && !valueStr.equals("")) {
                    colText.set(col, valueStr);
                    if (valueStr.charAt(0) == '#') {
                        if(errorMessage.containsKey(valueStr.toUpperCase())) {
                            hashCount[col] ++;
                        }
                    }
                }
                booleanCount[col]++;
            } else {
                String valueStr = cell.getValue().trim();
                if (NumberParser.isNumeric(valueStr)) {
                    String cellDisplayValue = cell.getCleanNumericDisplayValue();
                    try {
                        this.totalColumnSum[col] += NumberParser.parseDouble(valueStr);
                        totalColumnCount[col] ++;
                    } catch (Exception e) {
                        
                    }
                    // Numeric text whose display value has a leading zero is counted as float only
                    // if it fails to parse as an int; one that parses, such as "007", adds no type
                    // count.
                    if (!cellDisplayValue.equals("0") && !cellDisplayValue.equals("0.0") && cellDisplayValue.startsWith("0")) {
                        try {
                            int iv =Integer.parseInt(cellDisplayValue);
                            if (!cellDisplayValue.startsWith("0"))
                                intCount[col] ++;
                        } catch (NumberFormatException e) {
                            floatCount[col] ++; 
                        }
                    } else {
                        intCount[col] ++;
                        totalColumnCount[col] ++;
                    }
                }
                // BI-empty markers are stored as empty text but still reach the error-type check
                // below.
                if (isBIEmpty(valueStr.trim())) {
                    colText.set(col, emptyString.trim());
                }
                else {  
                    if (valueStr != null && !valueStr.equals("")) {
                        colText.set(col, valueStr);
                        if (valueStr.charAt(0) == '#') {
                            if(errorMessage.containsKey(valueStr.toUpperCase())) {
                                hashCount[col] ++;
                            }
                        }
                    }
                }
                if (cell.getCellType() != ERCellType.STRING) {
                    if (!errCol[col]) {
                        System.out.println("Unsupported cell type [" + cell.getCellType() + "] at cell [" + currentRowNum +":" + cell.getColumnIndex() + "]");
                        errCol[col] = true;
                    }
                    errCount[col] ++;
                }
            }
        }
        return colText.get(col);
        
    }
    /**
     * Stores the cell's trimmed text in colText without counting anything, and returns it. A blank
     * in a recurring column, an empty value or a string of 1024 characters or more leaves the
     * previous text in place.
     */
    private String addToColText(int col, ExcelReaderCell cell) {
        String emptyString = "";
        if (cell == null || cell.getCellType() == ERCellType.BLANK || cell.toString() == null || cell.toString().equals(" "))  { 
            if (col <= reportWidth && !recurring[col]) {
                colText.set(col, emptyString.intern());
            }
        } else if (cell.getCellType() == ERCellType.NUMERIC) {
            colText.set(col, cell.getValue().trim());
        } else if (cell.getCellType() == ERCellType.BOOLEAN) {
            String valueStr = cell.getValue();
            if (valueStr != null && !valueStr.equals(""))
                colText.set(col, valueStr.trim());
        } else {
            String valueStr = cell.getValue();
            if (isBIEmpty(valueStr.trim())) {
                colText.set(col, emptyString.trim());
            }
            else { 
                if (valueStr != null && !valueStr.equals("") && valueStr.length() < 1024)
                    colText.set(col, valueStr.trim());
            }
            if (cell.getCellType() != ERCellType.STRING && !errCol[col]) {
                System.out.println("Unsupported cell type [" + cell.getCellType() + "] at cell [" + currentRowNum +":" + cell.getColumnIndex() + "]");
                errCol[col] = true;
            }
        }
        
        return colText.get(col);
    }

    /**
     * Marks index firstColumn+1 as recurring for every merge spanning more than one row; for
     * example, a merge over A2:A5 sets recurring[1]. Any merged region at all sets
     * requiresAnotherPass.
     */
    public void setMergedRegionsColumns() {
        if (recurring == null)
            recurring = new boolean[reportWidth+1];
        int mergedCount = 0;
        if (mergedRegions != null) {
            mergedCount = mergedRegions.size();
        }
        if (mergedCount > 0 && mergedRegions != null) {
            for(int i=0; i < mergedRegions.size(); i++) {  
                CellRangeAddress cellRangeAddress = mergedRegions.get(i);
                int cellColumnIndex = cellRangeAddress.getFirstColumn();
                int mergedWidth = cellRangeAddress.getLastColumn() - cellColumnIndex;
                int firstRow = cellRangeAddress.getFirstRow();
                int lastRow = cellRangeAddress.getLastRow();
                if (lastRow - firstRow > 0)
                    recurring[cellColumnIndex + 1] = true;
                requiresAnotherPass = true;
            }
        } else {
            // With no merged regions, every report column is cleared back to non-recurring.
            for(int i=1; i <= reportWidth; i++) {
                recurring[i] = mergedCount > 0;
            }
        }
    }

    public boolean isRequiresAnotherPass() {
        return requiresAnotherPass;
    }
    
    /**
     * Rebuilds the merge data for a window of rowLength rows ending at lastQueueRowNum. Merges
     * starting in a column that is merged on the header row are skipped. Each single-row
     * horizontal merge from the first data row on marks its row as bad and adds to
     * widthMergeCount, and a full-width one near the tail also cuts lastValidRowNumber. Every
     * other merge reaching the window adds to mergedCellsInRow for the rows it covers. Returns
     * null when no merged regions are set.
     */
    public int[] getMergedRegionsReport(int rowLength, int lastQueueRowNum) throws DBXException {
        
        HashMap<Integer, Integer> tmpBadRows = new HashMap<Integer, Integer>();
        if (badRows == null)
            badRows = new HashMap<Integer, Integer>();
        widthMergeCount = new int[reportWidth+1];
        skippedRows = 0;
        if (this.mergedRegions == null || this.mergedRegions.size() == 0) {
            return null;
        }
        boolean[] ignoreColumns = setIgnoreColumns();
        int i=0;
        mergedCellsInRow = new int[rowLength+1];
        // For example, 50 queued rows ending at row 150 start the window at row 100; a merge over
        // rows 90..105 then counts on offsets 0..5.
        mergedCellsInRowStartRow = lastQueueRowNum - rowLength;
        if (mergedCellsInRowStartRow < 0)
            mergedCellsInRowStartRow = 0;
        for(i=0; i < mergedRegions.size(); i++) {  
            CellRangeAddress cellRangeAddress = mergedRegions.get(i);
            int cellColumnIndex = cellRangeAddress.getFirstColumn();
            if (cellColumnIndex < ignoreColumns.length && ignoreColumns[cellColumnIndex])
                continue;    
            int mergedWidth = cellRangeAddress.getLastColumn() - cellColumnIndex;
            int firstRow = cellRangeAddress.getFirstRow();
            int lastRow = cellRangeAddress.getLastRow();
            if (mergedWidth > 0 && lastRow == firstRow ) {
                if (firstRow >= firstValidRowNum) {
                    // A merge reaching reportWidth-1 columns past its start spans the report. If
                    // it starts within 15 rows of the current end, the data ends just above it,
                    // and the rows from there to the old end+1 become bad.
                    if (mergedWidth == reportWidth - 1) { // Looking for rows at tail wide merge cells 
                        int currentRow = lastValidRowNumber+1;
                        if (firstRow > currentRow - 15) {
                            lastValidRowNumber = firstRow - 1;
                            for(int j=firstRow; j <= currentRow; j++)
                                badRows.put(j, cellColumnIndex);
                            
                        }
                    }
                    // Counts mergedWidth+1 report columns starting at the merge's offset from the
                    // report's first column; for example, C..E with the report starting at A
                    // counts indices 3, 4 and 5.
                    for (int j = cellColumnIndex-reportFirstColumn+1; mergedWidth-- >= 0 && j < widthMergeCount.length;)
                        widthMergeCount[j++] ++;  
                    badRows.put(firstRow, cellColumnIndex);
                    requiresAnotherPass = true;
                    if (firstRow < lastValidRowNumber && firstRow > headerRow.getRowNum()) {
                        skippedRows ++;
                    }
                }
            } else if (lastRow >= mergedCellsInRowStartRow){
                if (firstRow < mergedCellsInRowStartRow)
                    firstRow = mergedCellsInRowStartRow;
                for(int j=firstRow; j <= lastRow; j++) {
                    mergedCellsInRow[j - mergedCellsInRowStartRow]++;
                    areMergedCellsInRow = true;
                }
            }
        }
        // Normalizes the counts. The smallest count among indices 0..reportWidth-1 is subtracted
        // from all of them. Any count above half of lastValidRowNumber is reset to 0, as merges
        // that common are treated as regular layout. For example, with lastValidRowNumber 4, a
        // count of 3 becomes 0.
        int maxW = lastValidRowNumber;
        int minCountColumn = 0;
        for(int j=1; j < reportWidth; j++) {  
            if (widthMergeCount[minCountColumn] >  widthMergeCount[j])
                minCountColumn = j;
        }
        int subValue = widthMergeCount[minCountColumn];
        for(int j=0; j < reportWidth; j++) {  
            widthMergeCount[j] -= subValue;
            if (widthMergeCount[j] > maxW/2)
                widthMergeCount[j] = 0;
        }
        setMergedRegionsColumns();
        if (badRows != null && badRows.keySet() != null && badRows.keySet().size() > 0)
            for(Integer rnKey : badRows.keySet()) {
                int rowNum = rnKey.intValue();
                if ( badRows.containsKey(rowNum)) {
                    int columnNum = badRows.get(rowNum);
                    // A bad row is kept only if its column still has a positive merge count, or if
                    // the row lies outside the valid row range. The sheet column maps to its count
                    // as in the counting above.
                    int countIndex = columnNum - reportFirstColumn + 1;
                    if ( (countIndex >= 0 && countIndex < widthMergeCount.length && widthMergeCount[countIndex] > 0)
                            || rowNum < firstValidRowNum || rowNum > lastValidRowNumber)
                        tmpBadRows.put(rowNum, columnNum);
                }
            }
        // Only the filtered rows remain bad; rows dropped here are analyzed as normal data.
        badRows = tmpBadRows;
        return widthMergeCount;
    }



    /**
     * Marks the first sheet column of every merged region that starts on the header row.
     * getMergedRegionsReport skips merges starting in those columns.
     */
    private boolean[] setIgnoreColumns() {
        int headerRowNum = headerRow.getRowNum();
        // Indexed by sheet column, so it reaches the report's last column wherever the report
        // starts.
        boolean[] ignoreColumns = new boolean[reportFirstColumn + reportWidth + 1];
        for(int i=0; i < mergedRegions.size(); i++) { 
            CellRangeAddress mergedRegion = mergedRegions.get(i);
            if (mergedRegion.getFirstRow() == headerRowNum ) {
                int columnIndex = mergedRegion.getFirstColumn();
                int mergedWidth = mergedRegion.getLastColumn() - columnIndex;
                if (mergedWidth == 0) {
                    System.out.println("Internal issue with header and merge cells");
                }
                if (columnIndex < ignoreColumns.length)
                    ignoreColumns[columnIndex] = true;
                System.out.println("Ignore Column " + columnIndex);
            }
        }
        return ignoreColumns;
    }


    /**
     * Treats a lone comma or the not-applicable marker as an empty value; the argument must not be
     * null.
     */
    private boolean isBIEmpty(String value) {
        if (value.equalsIgnoreCase(",") 
                || value.equalsIgnoreCase("__NOT_APPLICABLE__"))
            return true;
        return false;
    }

    
    /**
     * A row is bad only when it is listed in badRows and the count stored for its recorded column
     * is still positive.
     */
    public boolean isBadRow(int rowNum) {
        if (badRows != null && widthMergeCount != null && badRows.containsKey(rowNum)) {
            int column = badRows.get(rowNum);
            if ( widthMergeCount[column] > 0) {
                return true;
            }
        }
        return false;
    }


    public int getLastValidRowNumber() {
        return lastValidRowNumber;
    }

    public int getLastValidColumn() {
        return lastValidColumn;
    }


    public HashMap<String, Integer>[] getColumnsValues() {
        return columnsValues;
    }
    
    public HashMap<Integer, Integer> getBadRows() {
        return badRows;
    }
    
    public String getReportSizeWarning() {
        return reportSizeWarning;
    }

    public int getSkippedRows() {
        return skippedRows;
    }

    /**
     * Resets every colText entry to empty, so the next row carries no text from the previous one.
     */
    public void clearColText() {
        for(int i = 0; i < colText.size(); i++)
            colText.set(i,"");
    }

    public boolean getAnalysisTimeExceeded() {
        return analysisTimeExceeded;
    }
    
    /**
     * Replaces the merged-region list that getMergedRegionsReport and the recurring logic read;
     * analyzeTail installs its own list only while this one is null.
     */
    public void setMergeRegions(ArrayList<CellRangeAddress> mergeRegions) {
        this.mergedRegions = mergeRegions;
    }

    public ArrayList<CellRangeAddress> getMergeRegions() {
        return this.mergedRegions;
    }
}
