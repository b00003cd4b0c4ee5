package oracle.essbase.excel.BIExcelToCSV;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.ExcelReaderSheet;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Producer thread that SAX-parses one sheet at a time into the bounded rows queue, while the
 * creating thread reads rows with getNextRow() and moves sheets with getNextSheet(). The thread
 * starts inside the constructor, so callers must always end with finish().
 */
public class XlsxSaxRawConverterReader extends Thread
{
	private XlsxSaxRawConverterHandler sheetHandler = null;
	protected int currRow = 0;
	protected ArrayList<ExcelReaderSheet> sheets = new ArrayList<ExcelReaderSheet>();
	protected ExcelRawConverterSheet currentSheet = null;
	protected boolean debug = false;
	protected String specificSheet = "";
	protected boolean specificSheetGiven = false;
	protected String sheetName = "";
	protected File xlsxFile;
	protected OPCPackage xlsxPackage = null;
	private Iterator<InputStream> sheetStreamIterator = null;
	private ReadOnlySharedStringsTable sharedStringsTable = null;
	private XMLReader parser = null;
	private StylesTable stylesTable = null;
	private XSSFReader xssfReader = null;
	private InputStream stream = null;
	private int rowCount = -1;
	private int lastRowNumber = -1;
	private boolean metaDataExists = false;

	LinkedBlockingQueue<ExcelReaderRow> rows = null;
	final int BUFFER_ROWS_DEFAULT = 500; //define default buffer here
	
	public boolean sheetHasChanged = false;
	public boolean terminate = false;
	private boolean finishWasCalled = false;

	public boolean requireExcelMetadataFirst = false;

	private long getNextRowTimeOutSeconds = 240;
	private String originalThreadName = "";
	
	public CSVWriter writer = null;
	
	public XlsxSaxRawConverterReader(String filePath, String outputPath, boolean requireExcelMetadataFirst) throws Exception
	{
		this.requireExcelMetadataFirst = requireExcelMetadataFirst;
		prepareReader(filePath, outputPath, BUFFER_ROWS_DEFAULT);
	}
	
	public XlsxSaxRawConverterReader(String filePath, String outputPath) throws Exception
	{
		/* log where the reader was created from, to ease troubleshooting */
		StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		// Element 4 is logged only when the stack is at least five deep; a shallower stack logs an
		// empty caller.
		String callerOfConstructor = stacktrace.length >= 5 ? stacktrace[4].toString() : "";
		
		System.out.println("XlsxSaxRawConverterReader initialized on [" + filePath + "] from (" + callerOfConstructor + ")");
		prepareReader(filePath, outputPath, BUFFER_ROWS_DEFAULT);
	}
	
	public XlsxSaxRawConverterReader(String filePath, String outputPath, int bufferRows) throws Exception
	{
		prepareReader(filePath, outputPath, bufferRows);
	}
	

	private void prepareReader(String filePath, String outputPath, int bufferRows) throws Exception
	{
		xlsxFile = new File(filePath);
		if (!xlsxFile.exists())
			throw new Exception("Not found or not a file: " + xlsxFile.getPath());
		
		// The capacity bounds memory to bufferRows parsed rows. A capacity of zero or less makes
		// the queue constructor throw.
		rows = new LinkedBlockingQueue<ExcelReaderRow>(bufferRows); //set buffer container
		
		//init writer
		this.writer = new CSVWriter(outputPath);
		//open the workbook and start the reader thread
		init();
		// The calling thread is renamed GETVALs and the reader thread PUTVALs, so the two sides
		// are told apart in thread dumps. finish() restores the original name.
		originalThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName("GETVALs" + " (" + xlsxFile.getName() + ")");
		start();
	}
	
	/**
	 * The first sheet stream and name are read here, before the thread starts, so getSheetName()
	 * works right after construction. A workbook with no sheets fails here, reported as a parse
	 * problem.
	 */
	private void init() throws Exception
	{
		try
		{
			xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
			xssfReader = new XSSFReader( xlsxPackage );
			sheetStreamIterator = xssfReader.getSheetsData();
			sharedStringsTable = new ReadOnlySharedStringsTable(xlsxPackage);
			stylesTable = xssfReader.getStylesTable();

			//fill in some meta data before the thread starts
			stream = sheetStreamIterator.next();
			sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();
			currentSheet = new ExcelRawConverterSheet(sheetName);
		}
		catch(Exception ex)
		{
			if(debug)
				ex.printStackTrace();
			
			throw new Exception("Problem while parsing Excel file: " + ex.getMessage());
		}
	}

	public void finalize()
	{
		if(!this.finishWasCalled)
		{
			System.out.println("Warning !!! - finish() for XlsxSaxReaderLowLevelMT was not called but GC cleared object - please correct code");
		}
	}
	
	public void finish() throws Exception
	{
		try
		{
			Thread.currentThread().setName(originalThreadName);
			// Unless the sheet's CSV is already written, waits up to 600 seconds for one more row
			// before dropping the rest. Clearing the queue also releases a reader blocked in
			// rows.put().
			if (!metaDataExists)
				rows.poll(600, TimeUnit.SECONDS); //block at most 10 minutes for xlsx to be written
			rows.clear();
			// terminate must be set before notify(), because the reader thread checks it right
			// after waking.
			terminate = true;
			this.finishWasCalled = true; //we consider the termination was successfully called
			synchronized (this) {notify();} //stop reading thread


			xlsxPackage.close();

			sheetHandler = null;
			System.gc();

			// The package is closed first, so a parse still in progress fails and the thread can
			// exit.
			this.join(); //wait for reading to end.

		}
		catch(Exception ex)
		{
			if(debug)
			{
				ex.printStackTrace();
				System.out.println("Problem while parsing Excel file: " + ex.getMessage());
			}

			throw new Exception("Problem while parsing Excel file: " + ex.getMessage());
		}
	}

	public void run()
	{
		Thread.currentThread().setName("PUTVALs" + " (" + xlsxFile.getName() + ")");		

		try
		{

			while (true)
			{
				//next sheet
				parser = fetchSheetParser(xssfReader, sharedStringsTable, stylesTable);
				sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();

				InputSource sheetSource = new InputSource(this.stream);
				try 
				{
					parser.parse(sheetSource);
				} 
				catch (SAXException ex) 
				{
					// A SAXException with this message ends the current sheet early. The queue is
					// dropped and the next sheet is opened without waiting for getNextSheet().
					if (ex.getMessage().equals("FORCE_SHEET_STOP"))
					{
						rows.clear();
						advanceSheet();
						sheetHasChanged = false;
						
						//continue processing the rest of the sheets
						continue;
					}
					else if (ex.getMessage().equals("FORCE_TERMINATE"))
					{
						//close everything
						return;
					}
					else
					{	
						throw ex;
					}
				}
				catch (Exception ex)
				{
					/* errors caused by a sheet change or a termination are ignored */
					if (!sheetHasChanged & !terminate)
						throw ex;
				}

				/* record the merged regions of the parsed sheet */
				if (sheetHandler != null) //sheetHandler will be null on terminate
				{
					if (currentSheet != null)
						this.currentSheet.setMergedRegions(sheetHandler.getMergedCells());
				}

				// One more row is queued after parsing ends. The put blocks while the queue is
				// full, until the consumer polls or clears it.
				rows.put(new ExcelReaderRow(sheetHandler.getCurrentRow())); //blocks until there's room in the current rows queue
				
				//close file stream
				this.stream.close();
				synchronized (this)
				{
					if (this.terminate)
						return;
			
					if (sheetHasChanged)
					{
						rows.clear();
						advanceSheet();
						sheetHasChanged = false;
					}
					else
					{
						//wait forever for main thread to notify the change
						this.wait();

						if (this.terminate)
							return; 
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.out.println("Exception in top level run() of thread: " + ex.getMessage());
		}
	}

	//advance to the next sheet stream of the iterator
	private void advanceSheet()
	{
		stream = sheetStreamIterator.next();
		sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();
		currentSheet = new ExcelRawConverterSheet(sheetName);
	}

	public boolean getNextSheet()
	{

		//check if there is a next sheet
		if (this.sheetStreamIterator.hasNext())
		{
			//return only when the sheet will actually be ready
			synchronized (this)
			{
				// rowCount and lastRowNumber restart at 0 for the new sheet. When no sheet
				// follows, nothing is reset and false is returned.
				// Cleared before the flag is raised: once raised, the parser thread may already
				// queue the next sheet's rows.
				rows.clear(); //free all remaining rows first
				sheetHasChanged = true;
				rowCount = 0;
				lastRowNumber = 0; //reset them to 0
				notify(); //notify the reader thread we have a sheet change opportunity

			}

			// Spins until the reader thread has called advanceSheet() and reset sheetHasChanged,
			// so getSheetName() already reports the new sheet on return.
			while (true)
			{
				synchronized (this)
				{
					if (!sheetHasChanged)
						break;
				}
				
				Thread.yield(); //block calling thread until the sheet is ready
			}
			return true;
		}
		else
			return false;
	}

	private XMLReader fetchSheetParser(XSSFReader xssfReader,ReadOnlySharedStringsTable sharedStringsTable, StylesTable stylesTable)
			throws SAXException, InvalidFormatException, IOException
	{
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// External entities and DTD loading are turned off, so sheet XML cannot pull in outside
		// resources.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// A new handler is made for each sheet, so merged cells and statistics are per sheet.
		sheetHandler = new XlsxSaxRawConverterHandler(sharedStringsTable, stylesTable, rows, this);
		parser.setContentHandler(sheetHandler);
		
		return parser;
	}

	public ExcelReaderRow getNextRow()
	{
		ExcelReaderRow rowData = null;
		try
		{
			// Waits at most getNextRowTimeOutSeconds (240) for the reader thread to supply a row.
			rowData = rows.poll(this.getNextRowTimeOutSeconds, TimeUnit.SECONDS);
		}
		catch (InterruptedException ex) {
			System.out.println("ERROR: Code trying to read beyond last row number(" + this.lastRowNumber + ") of file (" + xlsxFile.getPath() + ")\n OR buffer filler thread is stuck for more than " + getNextRowTimeOutSeconds + " seconds.");
			ex.printStackTrace();
		}
		
		this.rowCount = sheetHandler.getRowCount();
		if (rowData != null)
			this.lastRowNumber  = rowData.getRowNum();
		
		return rowData;
	}

	public int getNumMergedRegions()
	{
		return currentSheet.getMergedRegionsCount();
	}
	public String getSheetName()
	{
		return this.currentSheet.getName();
	}

	public ArrayList<CellRangeAddress> getMergedRegions()
	{
		return this.currentSheet.getMergedRegions();
	}
	public int getLastRowNumber()
	{
		return this.lastRowNumber;
	}
	
	public void setDebug(boolean v)
	{
		this.debug = v;
	}
	
	public int getNumberOfRowsInCurrentSheet()
	{
		return this.rowCount;
	}
	
	public void setReadMetadataOnly(boolean v)
	{
		if (sheetHandler != null)
			sheetHandler.setReadOnlyMetadata(v);
	}

	/**
	 * Statistics collected by the sheet handler while parsing.
	 **/

	public int[] getRowCellCountStatistics()
	{
		synchronized (sheetHandler)
		{
			return sheetHandler.getRowCellCountStatistics();
		}
	}
	
	public int[] getRowCellFirstStatistics()
	{
		synchronized (sheetHandler)
		{
			return sheetHandler.getRowCellFirstStatistics();
		}
	}
	
	public String getSheetRange()
	{
		synchronized (sheetHandler)
		{
			return sheetHandler.getSheetRange();
		}
	}

	public boolean isMetaDataExists() {
		return metaDataExists;
	}

	public void setMetaDataExists(boolean metaDataExists) {
		this.metaDataExists = metaDataExists;
	}
	
}
