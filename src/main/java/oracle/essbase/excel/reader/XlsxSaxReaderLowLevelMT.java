/*
 * Reads an .xlsx workbook row by row on a background thread. The constructor records sheet names
 * and hidden flags from xl/workbook.xml, opens the package, positions on the first sheet and
 * starts this thread. Its run() SAX-parses one sheet at a time through a content handler that is
 * given the shared bounded row queue. Consumers take rows with getNextRow, ask for the next sheet
 * with getNextSheet and stop the thread with finish. The threads coordinate through that queue,
 * the sheetHasChanged and terminate flags, and wait/notify on this object; finish closes the
 * package and joins the thread, so it must be called once reading ends.
 */
package oracle.essbase.excel.reader;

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
 * The object is its own producer thread and is started from inside its constructors, so run() may
 * already be parsing before the constructor returns.
 */
public class XlsxSaxReaderLowLevelMT extends Thread implements ExcelReaderInterface {
	private XlsxSaxSheetContentHandlerLowLevelMT sheetHandler = null;

	protected int currRow = 0;
	protected ArrayList<ExcelReaderSheet> sheets = new ArrayList<ExcelReaderSheet>();
	protected ExcelReaderSheet currentSheet = null;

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
	/**
	 * Bounded hand-off between the parser thread and the consumer; its capacity comes from
	 * prepareReader, so a producer blocks in put once it is that many rows ahead of getNextRow.
	 */
	LinkedBlockingQueue<ExcelReaderRow> rows = null;
	final int BUFFER_ROWS_DEFAULT = 500;
	/**
	 * Raised by getNextSheet and lowered only by the parser thread after it has switched to the
	 * next sheet stream; getNextSheet spins until it drops.
	 */
	public boolean sheetHasChanged = false;
	/**
	 * Set by finish; run() stops at its next check, and parse errors are swallowed while it is
	 * set.
	 */
	public boolean terminate = false;
	private boolean finishWasCalled = false;
	public boolean requireExcelMetadataFirst = false;
	/**
	 * getNextRow gives up and returns null when no row arrives within this many seconds.
	 */
	private long getNextRowTimeOutSeconds = 180;
	private String originalThreadName = "";
	private String stackTraceInfo = "";
	private boolean endOfDoc;
	private ArrayList<CellRangeAddress> mergedCells;
	private ArrayList<String> sheetNames = new ArrayList<String>();
	private ArrayList<Boolean> sheetHiddenStatuses = new ArrayList<Boolean>();


	public XlsxSaxReaderLowLevelMT(String xlsxFileLocation, boolean requireExcelMetadataFirst) throws Exception {
		this.requireExcelMetadataFirst = requireExcelMetadataFirst;
		prepareReader(xlsxFileLocation, BUFFER_ROWS_DEFAULT);
	}

	public XlsxSaxReaderLowLevelMT(String xlsxFileLocation) throws Exception {
		prepareReader(xlsxFileLocation, BUFFER_ROWS_DEFAULT);
	}

    @Override
    public ExcelReaderRow peekNextRow() {
        return null;
    }

    public XlsxSaxReaderLowLevelMT(String xlsxFileLocation, int bufferRows) throws Exception {
		prepareReader(xlsxFileLocation, bufferRows);
	}

	private void prepareReader(String xlsxFileLocation, int bufferRows) throws Exception {
		StackTraceElement ste[] = Thread.currentThread().getStackTrace();
		// Index 5 skips getStackTrace, this method and the constructor frames to reach the
		// caller's chain; the length check keeps a shallow stack from going out of range.
		stackTraceInfo = ste.length>=6 ? ste[5].toString() : "";
		stackTraceInfo = "["+xlsxFileLocation+"] from (" + stackTraceInfo+")";
		stackTraceInfo+="@"+ Instant.now();
		xlsxFile = new File(xlsxFileLocation);
		if(!xlsxFile.exists())
			throw new Exception("Not found or not a file: " + xlsxFile.getPath());

		// With the default of 500, the parser thread can hold at most 500 undelivered rows.
		rows = new LinkedBlockingQueue<ExcelReaderRow>(bufferRows);

		init();
		// The constructing thread keeps this name while the reader is live; finish restores the
		// saved name on whatever thread calls it, so finish belongs on the constructing thread.
		originalThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName("GETVALs (" + xlsxFile.getName() + ")");
		// Started last, after init has set the stream, tables and current sheet that run() reads.
		this.start();
	}

	private void init() throws Exception {

		try {
			readSheetNames();
			// Sheet names come from a separate ZipFile read above; the package opened here is
			// read-only and is closed in finish.
			xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
			xssfReader = new XSSFReader(xlsxPackage);
			sheetStreamIterator = xssfReader.getSheetsData();
			sharedStringsTable = new ReadOnlySharedStringsTable(xlsxPackage);
			stylesTable = xssfReader.getStylesTable();
			// The first sheet is selected here so run() can parse at once; a workbook with no
			// sheets makes next() throw, which is rethrown below as a generic Exception.
			stream=sheetStreamIterator.next();
			sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();
			currentSheet = new ExcelReaderSheet(sheetName);
		} catch (Exception e) {
			if (debug) e.printStackTrace();
			throw new Exception("Problem while parsing Excel file: " + e.getMessage());
		}
	}

	private void readSheetNames() throws Exception {
		ZipFile zipFile = new ZipFile(xlsxFile.getPath());
		ZipEntry entry = zipFile.getEntry("xl/workbook.xml");
		if(entry == null) {
			zipFile.close();
			throw new Exception("While reading sheetlist from excel found malformed excel missing workbook.xml");
		}
		InputStream inputStream = zipFile.getInputStream(entry);
		// the whole entry: a single read on an inflating stream may return fewer bytes than asked
		byte[] byteArray = IOUtils.toByteArray(inputStream);
		String content = new String(byteArray, StandardCharsets.UTF_8);
		zipFile.close();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(content)));
		doc.getDocumentElement().normalize();
		// Each sheet element adds to two lists kept parallel by index, in workbook order.
		NodeList sheetlist = doc.getDocumentElement().getElementsByTagName("sheet");
		for (int i = 0; i < sheetlist.getLength(); i++) {
			Node node = sheetlist.item(i);
			String sheetname = node.getAttributes().getNamedItem("name").getNodeValue();
			Boolean hasState = node.getAttributes().getNamedItem("state") != null;
			Boolean isHidden = false;
			// Both state="hidden" and state="veryHidden" count, since "veryhidden" contains
			// "hidden"; a missing state means visible.
			if (hasState && node.getAttributes().getNamedItem("state").getNodeValue().toLowerCase().contains("hidden")) isHidden = true;
			sheetNames.add(sheetname);
			sheetHiddenStatuses.add(isHidden);
		}
	}

	@Override
	public void finalize() {
		if(!finishWasCalled) {
			System.out.println("Warning !!! - finish() for XlsxSaxReaderLowLevelMT was not called but GC cleared object - please correct code");
		}
	}

	@Override
	public void finish() throws Exception {
		try {
			Thread.currentThread().setName(originalThreadName);
			terminate = true;
			finishWasCalled = true;
			// Clearing frees space for a put that is blocked on a full queue, and notify wakes a
			// run() that is waiting, so both can see terminate.
			rows.clear();
			synchronized (this) {
				notify();
			}
			xlsxPackage.close();
			sheetHandler = null;
			System.gc();
			// Blocks until run() has left its loop.
			this.join();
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
		Thread.currentThread().setName("PUTVALs (" + xlsxFile.getName() + ")");
		try {
			while (true) {
		    	// A new handler is built for every pass, so per-sheet state and statistics start
		    	// fresh each time.
		    	parser = fetchSheetParser(xssfReader, sharedStringsTable, stylesTable);
                sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();
				InputSource sheetSource = new InputSource(stream);
				try {
				    parser.parse(sheetSource);
				} catch(SAXException e) {
					// This message makes run() drop any queued rows and move straight to the next
					// sheet stream without waiting.
					if(e.getMessage().equals("FORCE_SHEET_STOP")) {
						rows.clear();
						advanceSheet();
						sheetHasChanged = false;
						continue;
					} else if(e.getMessage().equals("FORCE_TERMINATE")) {
						break;
					} else throw e;
				} catch(Exception e) {
					// Other failures are ignored once a sheet switch or termination has been
					// requested, since the current parse is being abandoned anyway.
					if(!sheetHasChanged & !terminate) throw e;
				}
				if(sheetHandler != null && currentSheet != null) currentSheet.setMergedRegions(sheetHandler.getMergedCells());
				stream.close();
				// After a sheet is parsed through, one more row carrying the handler's current row
				// number is queued; put blocks while the queue is full.
				int actRowNo = sheetHandler.getCurrentRow();
				ExcelReaderRow row = new ExcelReaderRow(actRowNo);
				if(rows != null && row != null) rows.put(row);
				synchronized (this) {
					if(terminate) break;
					// A switch requested during parsing is done here without waiting.
					if(sheetHasChanged) {
		        		rows.clear();
						advanceSheet();
		        		sheetHasChanged = false;
					} else {
							// Sleeps until getNextSheet or finish notifies; a wake-up without
							// terminate returns to the top of the loop, which builds a new parser
							// and handler.
							wait();
						if(terminate) break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception in top level run() of thread: "+e.getMessage());
		}
	}

	private void advanceSheet() {
		stream=sheetStreamIterator.next();
		sheetName = ((XSSFReader.SheetIterator)sheetStreamIterator).getSheetName();
		currentSheet = new ExcelReaderSheet(sheetName);
	}

	@Override
	public boolean getNextSheet() {
		// Returns false with no handshake when the iterator has no further sheet.
		if(!sheetStreamIterator.hasNext()) return false;
		synchronized (this) {
			// Cleared before the flag is raised: once raised, the parser thread may already queue
			// the next sheet's rows.
	    	rows.clear();
			sheetHasChanged = true;
	    	rowCount = 0;
	    	lastRowNumber = 0;
			notify();
		}
	    // Busy-waits, yielding, until the parser thread lowers the flag in run() after moving to
	    // the next stream.
	    do {
	    	synchronized (this) {
	    		if(!sheetHasChanged) return true;
	    	}
	    	Thread.yield();
	    } while (true);
	}

	private XMLReader fetchSheetParser(XSSFReader xssfReader, ReadOnlySharedStringsTable sst, StylesTable stylesTable) throws SAXException, InvalidFormatException, IOException {
		// Xerces is requested by class name, with external entities and external DTD loading
		// turned off as in readSheetNames.
		XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		sheetHandler = new XlsxSaxSheetContentHandlerLowLevelMT(sst, stylesTable, rows, this);
		parser.setContentHandler(sheetHandler);
		return parser;
	}

	@Override
	public ExcelReaderRow getNextRow() {
    	ExcelReaderRow ret = null;
    	try {
			// Returns null on timeout or on interrupt rather than throwing.
			ret = rows.poll(getNextRowTimeOutSeconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			System.out.println("ERROR: Code trying to read beyond last row number("+lastRowNumber+") of file ("+xlsxFile.getPath()+")\n OR buffer filler thread is stuck for more than "+getNextRowTimeOutSeconds+" seconds.");
			e.printStackTrace();
		}
		// Counters are refreshed from the current handler after every poll, so getLastRowNumber
		// and getNumberOfRowsInCurrentSheet reflect the last getNextRow call.
		rowCount = sheetHandler.getRowCount();
		lastRowNumber = sheetHandler.getLastRowNum();
		return ret;
	}

	@Override
	public int getNumMergedRegions(){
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

    @Override
    public int getLastRowNumber() {
	   return this.lastRowNumber;
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public int getNumberOfRowsInCurrentSheet() {
        return rowCount;
    }

    @Override
    public void setReadMetadataOnly(boolean readMetadataOnly) {
        // Applies only to the handler current at call time; it has no effect before the first
        // handler exists.
        if (sheetHandler != null) {
            sheetHandler.setReadOnlyMetadata(readMetadataOnly);
        }
    }

    @Override
    public int[] getRowCellCountStatistics() {
        // Locks the handler instance that is current at call time; it changes with every sheet and
        // is null until the parser thread has made the first.
        XlsxSaxSheetContentHandlerLowLevelMT handler = sheetHandler;
        if (handler == null) {
            return null;
        }
        synchronized (handler) {
            return handler.getRowCellCountStatistics();
        }
    }

    @Override
    public int[] getRowCellFirstStatistics() {
        XlsxSaxSheetContentHandlerLowLevelMT handler = sheetHandler;
        if (handler == null) {
            return null;
        }
        synchronized (handler) {
            return handler.getRowCellFirstStatistics();
        }
    }

    @Override
    public int[] getRowCellLastStatistics() {
        XlsxSaxSheetContentHandlerLowLevelMT handler = sheetHandler;
        if (handler == null) {
            return null;
        }
        synchronized (handler) {
            return handler.getRowCellLastStatistics();
        }
    }

    @Override
    public String getSheetRange() {
        XlsxSaxSheetContentHandlerLowLevelMT handler = sheetHandler;
        if (handler == null) {
            return null;
        }
        synchronized (handler) {
            return handler.getSheetRange();
        }
    }

    public boolean isMetaDataExists() {
        return metaDataExists;
    }

    public void setMetaDataExists(boolean metaDataExists) {
        this.metaDataExists = metaDataExists;
    }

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

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		// Null until the parser thread has created its first handler; afterwards it reflects the
		// sheet currently being parsed.
		return sheetHandler == null ? null : sheetHandler.getStatistics();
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
