package oracle.essbase.excel.reader;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.essbase.excel.BIExcelToCSV.XlsxMetaDataFromZip;
import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.util.DBXException;

import org.apache.poi.ss.util.CellRangeAddress;

/** 
 * Wraps an internal reader chosen by file type and exposes its rows, sheets and metadata.
 **/
public class UnifiedReader
{
	public enum ReaderType 
	{
		READER_UNKNOWN,
		READER_XLS,
		READER_XLSX,
		READER_SMART_XLSX,
		READER_CSV,
		READER_ESSBASE
	};
	
	// Inner Reader
	private ExcelReaderInterface excelReaderInternal = null;

	private String excelPath = null;
	private ReaderType readerType = ReaderType.READER_UNKNOWN;
	private String specificSheet = null;
	
	private ArrayList<CellRangeAddress> mergedRegions = null;
	private int excelRowCount = 0;
	private int lastRowNumber = 0;
	
	/**
	 * true once the metadata of the current sheet has been loaded
	 */
	private boolean metaDataExists = false;
	
	private boolean isExcel = true;
	private boolean useSmartReader = true;
	
	// when set, the metadata is loaded before the reader used for the rows is opened
	private boolean requireExcelMetadataFirst;
	
	// -- Variables passed from SaxExcelReader --
	private String sheetRange;
	private SaxExcelStatistics statistics;
	private SaxExcelAnalysis saxExcelAnalysis;	
	
	// -- Variables to Pass to internal reader -- 
	public static final int BUFFER_ROWS_DEFAULT = 50 * 1000;
	
	private int level; // level for recursion calls
	public boolean[] recurring; 
	private SaxExcelAnalysis firstPassSaxExcelAnalysis;
	public HashMap<Integer, Integer> badRows;
	private int skippedRows;
	
	public int[] widthMergeCount;

	/**
	 * Constructor for UnifiedReader. This constructor can choose the type of 
	 * internal reader
	 * @param excelPath, string path for excel
	 * @param requireMetadataFirst     true for SAXReader, this is for two times of readings. false for domReader.
	 * @param specificSheet,           specific sheet to read.
	 * @throws DBXException
	 */
	public UnifiedReader(String excelPath, boolean requireMetadataFirst, String specificSheet) throws DBXException
	{
		// This constructor does not use the SmartReader
		this.useSmartReader = false;
		this.unifiedReaderInit(excelPath, requireMetadataFirst, specificSheet);			
	}
	
	/**
	 * Constructor for UnifiedReader. This constructor can choose the type of 
	 * internal reader
	 * @param excelPath, string path for excel
	 * @param requireMetadataFirst     true for SAXReader, this is for two times of readings. false for domReader.
	 * @param specificSheet,           specific sheet to read.
	 * @param useSmartReader	       true to use SmartReader, false otherwise
	 * @throws DBXException
	 */
	public UnifiedReader(String excelPath, boolean requireMetadataFirst, String specificSheet, boolean useSmartReader) throws DBXException
	{
		this.useSmartReader = useSmartReader;
		
		// Only .xlsx and .xlsm count here, in any case. A .xls path never gets zip metadata or
		// merge regions from this step.
		boolean isExcelFile = excelPath.toLowerCase().endsWith(".xlsx") || excelPath.toLowerCase().endsWith(".xlsm");
		
		// Read the merge regions from the workbook metadata and pass them to SmartReader
		if (useSmartReader && isExcelFile)
		{
			// Extract meta data from zip file
			XlsxMetaDataFromZip ximp = new XlsxMetaDataFromZip(excelPath, specificSheet);
			
			// Check if merge regions in meta data
			if (ximp.isSuccessed())
			{
				mergedRegions = ximp.getMergedRegions();
			}
		}
		
		// The merged regions are set before init so that loadMetadata keeps them, since it only
		// fills mergedRegions from the reader when the field is still null.
		this.unifiedReaderInit(excelPath, requireMetadataFirst, specificSheet);
		
		// If the SmartReader is being used pass configuration information
		if (useSmartReader && isExcelFile)
		{
			// Pass any merge regions discovered above
			this.getExcelReaderInternal().getSaxExcelAnalysis().setMergeRegions(mergedRegions);
		}
	}
	
	private void unifiedReaderInit(String excelPath, boolean requireMetadataFirst, String specificSheet) throws DBXException
	{
		this.excelPath = excelPath;
		this.specificSheet = specificSheet;

		// This flag is true only while the metadata reader is opened. It is cleared before the row
		// reader is created with this object.
		setRequireExcelMetadataFirst( requireMetadataFirst );
		
		// Unlike isExcelFile in the constructor, a path containing ".essbasesource" is not treated
		// as Excel even if it ends in .xlsx. The check ignores case.
		isExcel = (excelPath.toLowerCase().endsWith(".xlsx") || excelPath.toLowerCase().endsWith(".xlsm")) && !(excelPath.toLowerCase().contains(".essbasesource"));
		
		// Create Initial Reader
		if (requireMetadataFirst && isExcel)
		{
			loadMetadata(specificSheet, null);
		}
		
		setRequireExcelMetadataFirst( false );
		
		this.excelReaderInternal = ExcelHandlingUtil.getExcelReaderByFileType(this.excelPath, this);
		
		if (isExcel || readerType == ReaderType.READER_XLS) {
			moveToSpecificSheet(specificSheet, excelReaderInternal);
		}
		
	}

	/**
	 * move to sheet given by sheetName, if sheetName is empty, do nothing
	 * @param sheetName
	 * @param reader
	 * @throws DBXException
	 */
	private void moveToSpecificSheet(String sheetName, ExcelReaderInterface reader) throws DBXException {
		// Advance to the correct sheet if necessary
		if (sheetName == null || sheetName.equals(""))
		{
			return;
		}
		
		boolean found;
		
		// The current sheet is checked first. The reader stops on the matching sheet, or after its
		// last sheet if none matches.
		do
		{
			found = reader.getSheetName().equals(sheetName);
		}
		while (!found && reader.getNextSheet());
			
		if (!found)
		{
			// The reader searched is closed, which is the metadata reader when loadMetadata opened one.
			try {
				reader.finish();
			} catch (Exception e) {
				throw new DBXException(e);
			}
			throw new DBXException("Excel file ("+ excelPath +") doesn not contain requested sheet ("+ sheetName +")"); 
		}
	}
	
	/**
	 * this call may open the reader for metadata and close it
	 * @throws DBXException
	 */
	public void loadMetadata( String sheetName, ExcelReaderInterface freader ) throws DBXException
	{
        // When no reader is passed in, a separate reader is opened on the requested sheet. It is
        // finished further down in this method.
        if (freader == null) {
            freader = ExcelHandlingUtil.getExcelReaderByFileType( excelPath, this ); // TODO: does it read metadata only?
            moveToSpecificSheet(sheetName, freader);
        }
	
        ExcelReaderInterface reader = freader;
		
        ExcelReaderRow row = null;
        
		if( getReaderType() == UnifiedReader.ReaderType.READER_SMART_XLSX )
		{
			// For Smart Reader -- get last row number first
			// set header row in the sax excel analysis
			reader.getHeaderRow();
			
			// Get the Last Row
			this.lastRowNumber = reader.getLastRowNumber();
			this.excelRowCount =  this.lastRowNumber;
			
			// If sax excel analysis exists
			SaxExcelAnalysis saxExcelAnalysis = reader.getSaxExcelAnalysis();
			if (saxExcelAnalysis!=null)
			{
				int lastValidRowNumber = saxExcelAnalysis.getLastValidRowNumber();
			
				// Use the last valid row as the row count
				this.excelRowCount = lastValidRowNumber;
				
				// Because level only increases here and is never lowered, the close-and-reopen
				// second pass runs at most once per UnifiedReader. Later sheets loaded through
				// getNextSheetWithMetadata never get one.
				if (saxExcelAnalysis.isRequiresAnotherPass()&&level++ == 0) {
					// The first-pass results are kept on this object before the reader is finished
					// and reopened. The new reader is created with this UnifiedReader.
					this.recurring = saxExcelAnalysis.recurring;
					this.badRows = saxExcelAnalysis.getBadRows();
					this.widthMergeCount = saxExcelAnalysis.getWidthMergeCount();
					this.skippedRows = saxExcelAnalysis.skippedRows;
					this.firstPassSaxExcelAnalysis = saxExcelAnalysis;
					
					// Need to close and reopen file to get meta data
					try 
					{
						reader.finish();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}

					reader = ExcelHandlingUtil.getExcelReaderByFileType( excelPath, this ); // TODO: does it read metadata only?
					moveToSpecificSheet(sheetName, reader);
					
					// Re-read the last row number from the reopened reader
					this.lastRowNumber = reader.getLastRowNumber();
					this.excelRowCount =  this.lastRowNumber;
					
					reader.getSaxExcelAnalysis();
				}
				
			}
			
			// If the header row is not null, take it from the number of rows in current sheet
			if (reader.getHeaderRow()!=null)
			{
				// The header's row number is subtracted from the count. For example, a last valid
				// row of 100 with the header at row 2 gives 98.
				this.excelRowCount -= reader.getHeaderRow().getRowNum();
			}			
		}
		else if( getReaderType() != UnifiedReader.ReaderType.READER_CSV && getReaderType() != UnifiedReader.ReaderType.READER_ESSBASE )
		{
			//Get the Last Row
		    row = reader.getNextRow();
		    // The sheet range is taken after the first getNextRow call on this reader.
		    sheetRange = reader.getSheetRange();

			// for sax - every call to next row will do some background issues, so we need to
			// ignore this call in order to get correct data (in next iterations)
            this.excelRowCount = 0;
		    while (row != null && row.cells != null) 
			{
                this.lastRowNumber = row.getRowNum();
		        row = reader.getNextRow();
		        this.excelRowCount++;
		    }		

	         // don't count last empty row or header rows
	        this.excelRowCount--;
		    if( row != null )
		    {
                // A row that is present but has null cells stops the loop. Its row number then
                // becomes both the count and the last row number.
                this.excelRowCount = this.lastRowNumber = row.getRowNum();
		    }
		    
		}
		
		synchronized( reader ) 
		{
			this.saxExcelAnalysis = reader.getSaxExcelAnalysis();
			this.statistics = reader.getStatistics();
		}
		
		// finish reader
		try 
		{
			reader.finish();
		} 
		catch (Exception e) 
		{
			throw new DBXException (e);
		}
		
		System.out.println("Done getting metadata(" + reader.getNumMergedRegions( ) + ")  on : " + excelPath);
		
		// Regions already set, for example from the zip metadata, take priority over those from
		// the reader.
		if( this.mergedRegions == null )
			this.mergedRegions = reader.getMergedRegions(); // TODO: Get merged regions without going over whole sheet again?
		
		if( getReaderType() == UnifiedReader.ReaderType.READER_SMART_XLSX )
		{
			// For the smart reader, both fields end up with the reader's last row number after
			// finish. This replaces the valid-row and header-adjusted count computed above.
			this.excelRowCount =  this.lastRowNumber = reader.getLastRowNumber();
			
			// Initialize statistics before releasing the saxExcelAnalysis
			this.statistics.getRowCellCountStatistics();
			this.statistics.getRowCellFirstStatistics();
			this.statistics.getRowCellLastStatistics();
		}
		
		synchronized( this )
		{
			// For files that are not Excel this stays false. The metadata guards in the getters do
			// not apply to them, because isExcel is false.
			metaDataExists = this.isExcel;
		}
	}

	public void setReaderType(ReaderType readerType) {
		this.readerType = readerType;
	}
	
	public ReaderType getReaderType()
	{
		return readerType;
	}
	
	public String getUnifiedSheetName() {
		return specificSheet;
	}

	public String getSheetName() {
		return excelReaderInternal.getSheetName();
	}

	public ExcelReaderRow getNextRow() {
		
		ExcelReaderRow row = excelReaderInternal.getNextRow();
		// A null row or a row with null cells marks the end of the sheet. At that point the counts
		// and merged regions are refreshed from the internal reader, and metadata counts as
		// loaded.
		if (row == null || row.cells == null) {
			// end of sheet
			this.lastRowNumber = excelReaderInternal.getLastRowNumber();
			this.excelRowCount = excelReaderInternal.getNumberOfRowsInCurrentSheet();
			this.mergedRegions = excelReaderInternal.getMergedRegions();
			this.metaDataExists = this.isExcel;
			return null;
		} else {
			return row;
		}
	}

	public ExcelReaderRow peekNextRow() {
		return excelReaderInternal.peekNextRow();
	}

	public boolean getNextSheet() {
		/* new worksheet, meta data and statistics need to be lazy loaded */
		metaDataExists = false;
		statistics = null;
		return excelReaderInternal.getNextSheet();
	}
	
	/**
	 * returns false if there is no next sheet.
	 * @return True, if success, false if no next sheet
	 * @throws DBXException 
	 */
	public boolean getNextSheetWithMetadata() throws DBXException
	{
		// The current reader is closed and loadMetadata uses a reader of its own. A fresh reader
		// is then opened and moved to the same sheet for reading rows.
		if (!excelReaderInternal.getNextSheet())
		{
			return false;
		}
		
		String sheetName = excelReaderInternal.getSheetName();
		
		finish(); // close current reader
		
		loadMetadata(sheetName,null); // load meta data		
		
		excelReaderInternal = ExcelHandlingUtil.getExcelReaderByFileType(excelPath, this); // open a reader
		
		moveToSpecificSheet(sheetName, excelReaderInternal); // move to current sheet
		
		return true;
	}
	
	public void finish() throws DBXException {
        try {
            excelReaderInternal.finish();
        } catch (Exception e) {
        	throw new DBXException(e);
        }
	}

	public String getExcelPath() {
		return excelPath;
	}
	
	public int getNumMergedRegions() throws DBXException {
		if ((!this.metaDataExists)&&this.isExcel)
			throw new DBXException("metadata doesn't exist in reader");
		return this.mergedRegions == null ? 0 : this.mergedRegions.size();
	}

    public ArrayList<CellRangeAddress> getMergedRegions() throws DBXException 
    {
        //TODO: throw exception when metadata doesn't exist in the reader
    	return mergedRegions;
    }
    
    public void setMergedRegions( ArrayList<CellRangeAddress> mergedRegions)
    {
    	this.mergedRegions = mergedRegions;
    }

    public int getLastRowNumber() throws DBXException {
        //desired behavior of this function is to return last row number of the last row containing cells
    	//throw an exception if metadata doesn't exist
		// in hssf, the last row number is the desired behavior 
		// in xssf is it the last row in file?
        
    	if ((!this.metaDataExists)&&this.isExcel)
			throw new DBXException("metadata doesn't exist in reader");
        return this.lastRowNumber; 
    }
    
    /**
     * If metadata is missing, it is loaded on demand by opening a separate reader on the current
     * sheet.
     */
    public int getLastRowNumberForce() throws DBXException {
    	
    	if ((!this.metaDataExists)&&this.isExcel)
    	{
    		this.loadMetadata(excelReaderInternal.getSheetName(), null);  // load meta data    		
    		return lastRowNumber;
    	}
    	
    	return lastRowNumber;	
    }

    public int getNumberOfRowsInCurrentSheet() throws DBXException {
	 
    	//TODO: for SAX Reader - can use the sax analysis instead
    	if ((!this.metaDataExists)&&this.isExcel)
			throw new DBXException("metadata doesn't exist in reader");
		 
		return this.excelRowCount;
    }

	public boolean isRequireExcelMetadataFirst() {
		return requireExcelMetadataFirst;
	}
	
	
	public ExcelReaderInterface getExcelReaderInternal() {
		return excelReaderInternal;
	}

	public void setRequireExcelMetadataFirst(boolean requireExcelMetadataFirst) {
		this.requireExcelMetadataFirst = requireExcelMetadataFirst;
	}

	/**
	 * returns boolean representation either metadata exists or doesnt. in case of metadata, unifiedReader will return meta data without
	 * going over the actual excel file again, because metadata is received once
	 * */
	public boolean getMetaDataExists() {
		return metaDataExists;
	}

	// -- Methods Exposing Statistics from Sax Excel Reader --
	public int[] getRowCellCountStatistics()
	{
		return statistics != null ? statistics.getRowCellCountStatistics() : null;
	}
	
	public int[] getRowCellFirstStatistics()
	{
		return statistics != null ? statistics.getRowCellFirstStatistics() : null;
	}

	public int[] getRowCellLastStatistics()
	{
		return statistics != null ? statistics.getRowCellLastStatistics() : null;
	}
	
	public String getSheetRange()
	{
		// Without loaded metadata, the reader's own range.
		return sheetRange != null ? sheetRange : excelReaderInternal.getSheetRange();
	}
	
	public ArrayList<String> getSheetNames()
	{
		return this.excelReaderInternal.getSheetNames();
	}
	
	public ArrayList<Boolean> getSheetHiddenStatuses()
	{
		return this.excelReaderInternal.getSheetHiddenStatuses();
	}
	
	public int[] getStyleStatistics()
	{
		return statistics != null ? statistics.getStyleStatistics() : null;
	}

	public SaxExcelStatistics getStatistics()
	{
		// The statistics are fetched lazily from the internal reader and cached after the first
		// non-null result, until the sheet changes.
		if (statistics == null && this.excelReaderInternal != null)
		{
			this.statistics = excelReaderInternal.getStatistics();
		}
		
		return statistics;
	}
	
	public SaxExcelAnalysis getSaxExcelAnalysis() 
	{
		if (saxExcelAnalysis == null && this.excelReaderInternal != null)
		{
			this.saxExcelAnalysis = excelReaderInternal.getSaxExcelAnalysis();
		}
		
		return saxExcelAnalysis;
	}

	public ExcelReaderRow getHeaderRow() {
		return this.excelReaderInternal.getHeaderRow();
	}

	public int[] getWidthMergeCount() 
	{
		return saxExcelAnalysis != null ? saxExcelAnalysis.getWidthMergeCount() : null;
	}

	public boolean isUseSmartReader() {
		return useSmartReader;
	}

	public void setUseSmartReader(boolean useSmartReader) {
		this.useSmartReader = useSmartReader;
	}

}
