/*
 * Reads an .xlsx workbook sheet by sheet on a background thread and hands its rows to a consumer
 * through a bounded queue. Construction lists every sheet name and its visibility from
 * workbook.xml, opens the package with POI, positions on the first or the requested sheet, and
 * starts the thread. That thread's run() parses the sheet with a SAX content handler, which
 * receives the queue and this reader. The consumer takes rows with getNextRow, moves on with
 * getNextSheet, and ends with finish, which stops the thread and closes the package. Both threads
 * share flags such as sheetHasChanged, terminate, abortRead and endOfDoc, and pass the sheet
 * switch back and forth with wait and notify on this object.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.reader.ExcelReaderInterface;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.ExcelReaderSheet;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.writer.CSVWriter;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The object is its own producer thread: the constructor starts it, and the constructing thread is
 * renamed and acts as the consumer.
 */
public class XlsxSaxSmartReaderLowLevelMT extends Thread implements ExcelReaderInterface {

	public boolean isAnalyzeWhileReading() {
    return analyzeWhileReading;
  }

  private static CommonLogger LOG = CommonLogger
      .createLogger(XlsxSaxSmartReaderLowLevelMT.class);

	/**
	 * Replaced for each sheet by fetchSheetParser and set to null by finish, so methods that read
	 * it only work between start-up and finish.
	 */
	private XlsxSaxSheetSmartContentHandlerLowLevelMT sheetHandler = null;
	protected int currRow = 0;
	protected ArrayList<ExcelReaderSheet> sheets  = new ArrayList<ExcelReaderSheet>();
	protected ExcelReaderSheet currentSheet  = null;
	protected boolean debug = false;
	protected String specificSheet = "";
	protected boolean specificSheetGiven = false;
	protected String sheetName = "";
	protected File xlsxFile;
	protected OPCPackage xlsxPackage = null;
	/**
	 * The stream field always holds the part this iterator last returned, and sheetName is read
	 * from the iterator at that same position.
	 */
	private Iterator<InputStream> sheetStreamIterator = null;
	private ReadOnlySharedStringsTable sharedStringsTable = null;
	private XMLReader parser = null;
	private StylesTable stylesTable = null;
	private XSSFReader xssfReader = null;
	private InputStream stream = null;
	/**
	 * Both stay -1 until getNextRow first copies the handler's counts; getNextSheet resets both to
	 * 0.
	 */
	private int rowCount = -1;
	private int lastRowNumber = -1;
	/**
	 * Peek cursor into the handler's buffer, used by peekNextRow; it is reset to 0 only in init,
	 * not on a sheet change.
	 */
	int bufferCurrentRowNumber = 0;
	private boolean metaDataExists = false;

	/**
	 * Stays null when the buffer size is 0; in that mode no rows pass through getNextRow, and
	 * finish waits for the end of the document instead.
	 */
	LinkedBlockingQueue<ExcelReaderRow> rows = null;
	/**
	 * Queue capacity: a put on a full queue blocks until the consumer takes rows or the queue is
	 * cleared.
	 */
	final int BUFFER_ROWS_DEFAULT = 50000;

	/**
	 * Set by getNextSheet and cleared by the parser thread after advanceSheet; the consumer spins
	 * on it to know the switch is complete.
	 */
	public boolean sheetHasChanged = false;
	public boolean terminate = false;
	public boolean abortRead = false;
	private boolean finishWasCalled = false;
	public boolean requireExcelMetadataFirst = false;
	/**
	 * How long getNextRow waits for a row before returning null.
	 */
	private long getNextRowTimeOutSeconds=180;
	private String originalThreadName = "";
	private String stackTraceInfo = "";
	private boolean endOfDoc;
	private ArrayList<CellRangeAddress> mergedCells;
	private ArrayList<String> sheetNames = new ArrayList<String>();
	private ArrayList<Boolean> sheetHiddenStatuses = new ArrayList<Boolean>();
    private int[] styleStatistics;
    private ExcelReaderRow headerRow = null;
    CSVWriter csvWriter = null;
    boolean analyzeWhileReading=false;
    /**
     * Set once by setHeaderRow and never reset, so getHeaderRow blocks only until the first header
     * is reported.
     */
    boolean endOfHeaderAnalysis = false;
	private  SaxExcelAnalysis saxExcelAnalysis;
	private SaxExcelStatistics statistics;
	private int lastValidRowNumber;
	UnifiedReader unifiedReader ;
	private int[] widthMergeCount;

	public XlsxSaxSmartReaderLowLevelMT(String path, boolean requireExcelMetadataFirst) throws Exception {
		this.requireExcelMetadataFirst = requireExcelMetadataFirst;
		prepareReader(path,  BUFFER_ROWS_DEFAULT);
	}

	public XlsxSaxSmartReaderLowLevelMT(String path) throws Exception {
		prepareReader(path,  BUFFER_ROWS_DEFAULT);
	}

  /**
   * Unbuffered mode: with buffer size 0 no queue is made, and finish closes this CSV writer.
   */
  public XlsxSaxSmartReaderLowLevelMT(String path, String outputPath) throws Exception {
    csvWriter = new CSVWriter(outputPath);
    csvWriter.setColectLines(false);
    prepareReader(path,  0);
  }


	/**
	 * The unified reader's row reader: rows come through the queue, and the requested sheet and
	 * metadata mode come from the unified reader.
	 */
	public XlsxSaxSmartReaderLowLevelMT(String path, String outputPath, boolean analyzeWhileReading, UnifiedReader unifiedReader) throws Exception {
		this.unifiedReader =unifiedReader;
		this.requireExcelMetadataFirst = unifiedReader.isRequireExcelMetadataFirst();
	  this.analyzeWhileReading=analyzeWhileReading;
    prepareReader(path,  BUFFER_ROWS_DEFAULT);
  }

	public XlsxSaxSmartReaderLowLevelMT(String path,  int bufferSize)  throws Exception {
		prepareReader(path, bufferSize);
	}

	/**
	 * The file check and queue creation come before init, and the thread starts last, because
	 * run() parses the first sheet stream at once.
	 */
	private void prepareReader(String path, int bufferSize) throws Exception {
		StackTraceElement[] elem = Thread.currentThread().getStackTrace();
		// Keeps the stack frame at index 5, or an empty string on a shallower stack, for the start
		// and finish log lines.
		stackTraceInfo = elem.length>=6 ? elem[5].toString() : "";
		stackTraceInfo ="["+path+"] from ("+stackTraceInfo+")";
		stackTraceInfo +="@"+Instant.now();
		System.out.println("XlsxSaxSmartReaderLowLevelMT initialized on "+stackTraceInfo);
		xlsxFile = new File(path);
		if (!xlsxFile.exists()) {
			throw new Exception("Not found or not a file: " + xlsxFile.getPath());
		}

		if (bufferSize>0)
			rows = new LinkedBlockingQueue<ExcelReaderRow>(bufferSize);

		init();
		// The calling thread keeps this name until finish restores the saved one, so finish
		// belongs on this same thread.
		originalThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName("GETVALs ("+xlsxFile.getName()+")");
		this.start();
	}


	private void init() throws Exception {
		try {
			bufferCurrentRowNumber = 0;

      // Sheet names are read straight from the zip before POI opens the package, so a missing
      // workbook.xml fails first.
      readSheetNames();

			xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
			xssfReader = new XSSFReader(xlsxPackage);

			sheetStreamIterator = xssfReader.getSheetsData();
			sharedStringsTable = new ReadOnlySharedStringsTable(xlsxPackage);
			stylesTable = xssfReader.getStylesTable();

			String requestedSheet = "";
			if (unifiedReader !=null)
				requestedSheet =unifiedReader.getUnifiedSheetName();

			// skip forward to the requested sheet, if one was given
			do {
				// At least the first sheet is always taken; with a requested name, the loop
				// advances until a name matches exactly. If none matches, next() runs past the
				// end, and the iterator's exception is rethrown below.
				stream = sheetStreamIterator.next();
				sheetName = ((XSSFReader.SheetIterator) sheetStreamIterator).getSheetName();
			} while((requestedSheet!=null && !requestedSheet.isEmpty()) && !requestedSheet.equals(sheetName));
			currentSheet = new ExcelReaderSheet(sheetName);

		} catch (Exception e) {
			if (debug)
				e.printStackTrace();
			// Every failure here, including an unmatched sheet name, surfaces as a plain Exception
			// that carries only the message.
			throw new Exception("Problem while parsing Excel file: " + e.getMessage());
		}

	}

  /**
   * Sheet names and visibility come from workbook.xml, so every sheet is listed whichever one is
   * being read. A state value containing "hidden" in any case counts as hidden, so "veryHidden"
   * does too; a missing state means visible.
   */
  private void readSheetNames() throws Exception {
    ZipFile file = new ZipFile(xlsxFile.getPath());

    ZipEntry entry = file.getEntry("xl/workbook.xml");
    if (entry == null)
    {
      // The archive is closed before the throw so the file handle is not left open.
      file.close();
      throw new Exception("While reading sheetlist from excel found malformed excel missing workbook.xml");
    }
    InputStream stream = file.getInputStream(entry);
    // the whole entry: a single read on an inflating stream may return fewer bytes than asked
    byte[] content = IOUtils.toByteArray(stream);

    String contentString = new String(content, StandardCharsets.UTF_8);
    file.close();

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Rejecting DOCTYPE declarations makes parsing fail on any workbook.xml that carries one.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder  builder = factory.newDocumentBuilder();
    Document doc = builder.parse(new InputSource(new StringReader(contentString)));
    doc.getDocumentElement().normalize();

    // Sheet elements in document order; sheetNames and sheetHiddenStatuses are filled in parallel,
    // so index i describes the same sheet in both.
    NodeList nodeList = doc.getDocumentElement().getElementsByTagName("sheet");


    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      // Each sheet element needs a name attribute; without one, getNamedItem returns null and this
      // line throws.
      String sheetName = node.getAttributes().getNamedItem("name").getNodeValue();
      Boolean isHidden = node.getAttributes().getNamedItem("state") != null;
      if (isHidden)
      {
        isHidden=node.getAttributes().getNamedItem("state").getNodeValue().toLowerCase().contains("hidden");
      }
      sheetNames.add(sheetName);
      sheetHiddenStatuses.add(isHidden);
    }
  }


  @Override
	public void finalize() {
		// Only logs a warning when finish was skipped; nothing is released here.
		if (!finishWasCalled)
			System.out.println("Warning !!! - finish() for XlsxSaxReaderLowLevelMT was not called but GC cleared object - please correct code");
	}

	@Override
	public void finish() throws Exception {
		try {
			if (rows==null) {//small file no multithreading and no buffer we let it finish natively
				// Polls every 100 ms until the document ends or the read is aborted, so parsing is
				// over before the CSV writer is closed.
				while (true) {
					synchronized(this){
						if (endOfDoc || abortRead)
							break;
					}
					Thread.sleep(100);
				}
			}
			if (csvWriter != null)
				csvWriter.close(); // flushes the rows the handler wrote
			System.out.println("XlsxSaxSmartReaderLowLevelMT finish() on "+stackTraceInfo);
			Thread.currentThread().setName(originalThreadName);
			terminate = true; // tell putValue thread to exit
			finishWasCalled = true;
			// Emptying the queue frees space for a put blocked on a full queue, so the parser
			// thread can reach its terminate check.
			if (rows !=null)
				rows.clear();
		    // Wakes run() if it is parked in wait() after a sheet; it then sees terminate and
		    // returns.
		    synchronized (this) {
		    	notify();
		    }
			xlsxPackage.close();
			synchronized (this) {
				sheetHandler = null;
			}
			System.gc();
			// Waits for the parser thread to exit, so finish blocks until run() returns.
			join();
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
				System.out.println("Problem while parsing Excel file: " + e.getMessage());
			}
			throw new Exception("Problem while parsing Excel file: " + e.getMessage());

		}
	}

	@Override
	public void run() {
		// Renamed so the producer can be told apart from the consumer thread.
		Thread.currentThread().setName("PUTVALs ("+xlsxFile.getName()+")");
		try {
			while (true) {

				// A fresh parser and handler for every sheet, so the handler's counts and
				// statistics start over with each sheet.
				parser = fetchSheetParser(xssfReader, sharedStringsTable, stylesTable);
				sheetName = ((XSSFReader.SheetIterator) sheetStreamIterator).getSheetName();
				InputSource sheetSource = new InputSource(stream);

				try {
					parser.parse(sheetSource);
			 	} catch (SAXException s) {
	    		// A SAXException whose message is FORCE_SHEET_STOP discards queued rows and moves
	    		// straight to the next sheet; FORCE_TERMINATE ends the thread; any other ends it
	    		// through the outer catch.
	    		if (s.getMessage().equals("FORCE_SHEET_STOP")) {
		    			if (rows!=null)
		    			rows.clear();
		    			advanceSheet();
		    			sheetHasChanged = false;
		    			continue;
	    		}
	    		else if (s.getMessage().equals("FORCE_TERMINATE")) {
	    			return;
	    		}
	    		throw s;
				} catch(OutOfMemoryError oome) {
					// Out of memory is not rethrown: terminate makes the check below end the
					// thread, and the analysis is marked aborted.
					System.out.println("Out of memory - aborting xlsx read");
					LOG.warn("Out of memory - aborting xlsx read");
					terminate = true;
					abortRead = true;
					saxExcelAnalysis.setAnalysisAborted(true);
				}
				catch (Exception e) {
		    		// A failure while a sheet switch or termination is under way is ignored; any
		    		// other is rethrown and ends the thread through the outer catch.
		    		if ((!sheetHasChanged) & (!terminate)) {
		    			throw e;
		    		}

				}

				// After an abort the stream is left open, since the thread is about to return.
				if (!abortRead) // no need to close if we exit thread
					stream.close();

				// One more row, built from the handler's current row, is queued after each sheet's
				// parse; put blocks if the queue is full.
				if (rows !=null)
					rows.put(new ExcelReaderRow(sheetHandler.getCurrentRow()));

				synchronized (this) {
					if (terminate) {
						return;
					}
					if (sheetHasChanged) {
						// if we are here - we want to switch sheet but
						// this can not be done if poi getvalue thread is still
						// busy - so discard all unread rows we go to other
						// sheet
						if (rows!=null)
							rows.clear();
			    			advanceSheet();
			    			sheetHasChanged = false;
			    			continue;
					}
                    // Parks until getNextSheet or finish calls notify; an aborted read skips the
                    // wait.
                    if (!abortRead)
					    wait();
					if (terminate) {
						return;
					}
				}

			} // while true
		} // try
		catch (Exception e) {
			// A failure that reaches here is printed and ends the thread; it is not passed on to
			// the consumer.
			e.printStackTrace();
			System.out.println("Exception in top level run() of thread: " + e.getMessage());
		}
	}

    public boolean isAbortRead()
    {
        return abortRead;
    }

    public void abortRead()
	{
		// Only raises the flag: getNextRow then returns null at once, and the header and document
		// wait loops stop spinning.
		this.abortRead = true;
	}

	private void advanceSheet() {
		// Callers must make sure another sheet exists, because next() is called without a check.
		stream = sheetStreamIterator.next();
		sheetName = ((XSSFReader.SheetIterator) sheetStreamIterator).getSheetName();
		currentSheet = new ExcelReaderSheet(sheetName);
		// Each sheet is analysed afresh, with its own recurring columns.
		saxExcelAnalysis = new SaxExcelAnalysis(analyzeWhileReading);
	}

	@Override
	public boolean getNextSheet() {
		// At the last sheet nothing changes and false is returned.
		if (!sheetStreamIterator.hasNext()) {
			return false;
		}
		synchronized (this) {
			// Cleared before the flag is raised: once raised, the parser thread may already queue
			// the next sheet's rows.
			if(rows !=null)
				rows.clear();
			sheetHasChanged = true;
			// Counts restart at 0, not at the initial -1, until getNextRow reads them from the new
			// handler.
			rowCount = 0;
			lastRowNumber = 0;
		    // Wakes run() if it is waiting after finishing the previous sheet.
		    notify();
		}
		// wait until the reader thread has switched to the next sheet
		while (true) {
			synchronized (this) {
				if (!sheetHasChanged) {
					break;
				}
			}
			Thread.yield();
		}
		return true;
	}

	private XMLReader fetchSheetParser(XSSFReader xssfReader, ReadOnlySharedStringsTable sharedStringsTable, StylesTable stylesTable)
			throws SAXException, InvalidFormatException, IOException {

		// Xerces is requested by class name, so it must be on the classpath; DOCTYPE declarations
		// in sheet XML are rejected, as for workbook.xml.
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Stored before parsing starts, so the consumer's getters see the new sheet's handler; it
		// is given the queue (null in unbuffered mode) and this reader.
		sheetHandler = new XlsxSaxSheetSmartContentHandlerLowLevelMT(sharedStringsTable, stylesTable, rows,this);
		parser.setContentHandler(sheetHandler);
		return parser;

	}

	@Override
	public ExcelReaderRow getNextRow() {
		ExcelReaderRow row = null;
	 	// An aborted read returns null at once without touching the queue.
	 	if (abortRead) {
	 		return null;
	 	}
		try {
			// Blocks up to 180 seconds; after a timeout poll returns null, and an interrupt also
			// leaves row null.
			row = rows.poll(getNextRowTimeOutSeconds,TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			System.out.println("ERROR: Code trying to read beyond last row number("+lastRowNumber+") of file ("+xlsxFile.getPath()+")\n OR buffer filler thread is stuck for more than "+getNextRowTimeOutSeconds+" seconds.");
			e.printStackTrace();
		}
		// Refreshed on every call, so the counts reflect what the handler has parsed so far, not
		// how many rows were taken.
		rowCount = sheetHandler.getRowCount();
		lastRowNumber = sheetHandler.getLastRowNum();

		return row;

	}

	@Override
	public ExcelReaderRow peekNextRow() {
		// busy-wait until the reader thread has buffered rows or the document ended
		while (bufferCurrentRowNumber == 0 && sheetHandler.getBuffer().size() == 0 && !endOfDoc)   ;
		// If the document ended with rows still unpeeked, they are moved to the queue and null is
		// returned. For example, buffer size 3 with cursor 1 at end of document calls
		// moveBufferToRows and returns null.
		if (endOfDoc && bufferCurrentRowNumber<sheetHandler.getBuffer().size())	{
			try {
				sheetHandler.moveBufferToRows(endOfDoc);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		}

		// Otherwise the row at the cursor is returned and the cursor advances. For example, with 2
		// buffered rows, successive calls return row 0, then row 1, then null.
		if (sheetHandler.getBuffer().size() > bufferCurrentRowNumber)
			return sheetHandler.getBuffer().peek(bufferCurrentRowNumber++);
		else
			return null;
	}


	@Override
	public int getNumMergedRegions() {
		// Region data comes from currentSheet, which init and advanceSheet replace for each sheet.
		return currentSheet.getMergedRegionsCount();
	}

	@Override
	public String getSheetName() {
		return currentSheet.getName();
	}

	@Override
	public ArrayList<CellRangeAddress> getMergedRegions() {
		return currentSheet.getMergedRegions();
	}

	private void waitUntilDocDone() {
		if (!endOfDoc) {//already done
			boolean docDone = false;
			// Spins, taking this object's lock on each pass, until setEndOfDoc or an abort;
			// Thread.yield runs only after the loop.
			while (!docDone && !abortRead) {
				synchronized (this) {
					 docDone = endOfDoc;
				}
			}
			Thread.yield();
		}
	}

	private void waitUntilHeaderDone() {
		if (!endOfHeaderAnalysis) {//already done
			boolean headerDone = false;
			// Same pattern as waitUntilDocDone, ended by setHeaderRow or an abort.
			while (!headerDone && !abortRead) {
				synchronized (this) {
					headerDone = endOfHeaderAnalysis;
				}
			}
			Thread.yield();
		}
	}


	@Override
	public int getLastRowNumber() {
		// Blocks until the whole document is parsed; the value is whatever setLastRowNumber or the
		// last getNextRow stored.
		waitUntilDocDone();
		return lastRowNumber;
	}

	public void setLastRowNumber(int lastRowNumber) {
		this.lastRowNumber = lastRowNumber;
	}
	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public int getNumberOfRowsInCurrentSheet() {
		// Example: last valid row 120 with the header at row 4 gives 116. Without an analysis or
		// header, the count last copied by getNextRow is returned.
		if (saxExcelAnalysis!=null && saxExcelAnalysis.getHeaderRow() != null)
			return saxExcelAnalysis.getLastValidRowNumber() - saxExcelAnalysis.getHeaderRow().getRowNum();
		return rowCount;
	}

	@Override
	public void setReadMetadataOnly(boolean readMetaDataOnly) {
		// Ignored before run() creates the first handler, and it applies only to the current
		// handler, not to those made for later sheets.
		if (sheetHandler != null)
			sheetHandler.setReadOnlyMetadata(readMetaDataOnly);
	}

	@Override
	public int[] getRowCellCountStatistics() {
		// Each statistics getter holds the current handler's monitor while reading; sheetHandler
		// must be non-null, so they fail before the first handler exists or after finish.
		synchronized (sheetHandler) {
			return sheetHandler.getRowCellCountStatistics();
		}
	}

	@Override
	public int[] getRowCellFirstStatistics() {
		synchronized (sheetHandler) {
			return sheetHandler.getRowCellFirstStatistics();
		}
	}

	@Override
	public int[] getRowCellLastStatistics() {
		synchronized (sheetHandler) {
			return sheetHandler.getRowCellLastStatistics();
		}
	}

	@Override
	public String getSheetRange() {
		synchronized (sheetHandler) {
			return sheetHandler.getSheetRange();
		}
	}

	public boolean isMetaDataExists() {
		return metaDataExists;
	}

	public void setMetaDataExists(boolean metaDataExists) {
		this.metaDataExists = metaDataExists;
	}

	/**
	 * finish in unbuffered mode, getLastRowNumber and peekNextRow all wait on this flag.
	 */
	public void setEndOfDoc(boolean endOfDoc) {
		this.endOfDoc = endOfDoc;
	}

	public void setMergedCells(ArrayList<CellRangeAddress> mergedCells) {
		this.mergedCells = mergedCells;
	}

	@Override
	public ArrayList<String> getSheetNames() {
		return sheetNames;
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return sheetHiddenStatuses;
	}

	
	public void setStyleStatistics(int[] styleStatistics) {
		this.styleStatistics = styleStatistics;
	}

	@Override
	public int[] getStyleStatistics() {
		return styleStatistics;
	}

	public SaxExcelStatistics getSaxExcelStatistics() {
		return statistics;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		// Created lazily if none is set yet; advanceSheet replaces it for each new sheet, and
		// setSaxExcelAnalysis can swap it.
		if (saxExcelAnalysis == null) {
			saxExcelAnalysis = new SaxExcelAnalysis(analyzeWhileReading );

		}
		return saxExcelAnalysis;
	}

	@Override
	public ExcelReaderRow getHeaderRow() {
		// Blocks until setHeaderRow reports the header or the read is aborted; after an abort,
		// headerRow may still be null.
		waitUntilHeaderDone();
		return headerRow;
	}

	public void setHeaderRow(ExcelReaderRow headerRow) {
		this.headerRow = headerRow;
		synchronized (this) {
			// Raised under the lock after headerRow is stored, so the polling loop in getHeaderRow
			// sees the row once it sees the flag.
			endOfHeaderAnalysis =true;//mark done
		}
	}

	public void setSaxExcelAnalysis(SaxExcelAnalysis saxExcelAnalysis) {
		this.saxExcelAnalysis = saxExcelAnalysis;
	}


	public void setSaxExcelStatistics(SaxExcelStatistics statistics) {
		this.statistics = statistics ;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return statistics;
	}

	/**
	 * Stored as given; getNumberOfRowsInCurrentSheet uses the analysis' own last valid row, not
	 * this one.
	 */
	public void setLastValidRowNumber(int lastValidRowNumber) {
		this.lastValidRowNumber = lastValidRowNumber;
	}

	@Override
	public int getLastValidRowNumber() {
		return lastValidRowNumber;
	}

	@Override
	public int[] getWidthMergeCount() {
		return widthMergeCount;
	}

	public void setWidthMergeCount(int[] widthMergeCount) {
		this.widthMergeCount = widthMergeCount;
	}
}
