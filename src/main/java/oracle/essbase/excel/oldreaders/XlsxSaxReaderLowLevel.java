/*
 * Reads the sheets of an XLSX file with a Xerces SAX parser driven directly by
 * XlsSaxSheetContentHandlerLowLevel, which yields both rows and merged cells for each sheet. init
 * opens the package read-only and calls processAllSheets. processAllSheets loads the shared
 * strings once, then for each sheet asks fetchSheetParser for a parser wired to a new handler
 * stored in sheetHandler. Monitor calls bracket the shared-strings load and the parse.
 */
package oracle.essbase.excel.oldreaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import oracle.essbase.excel.reader.ExcelReaderSheet;
import oracle.essbase.excel.reader.Monitor;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

@SuppressWarnings("rawtypes")
public class XlsxSaxReaderLowLevel extends GeneralXlsxSaxReader
{
	/**
	 * Set by fetchSheetParser and read back by processAllSheets right after parsing, so each parse
	 * must follow the fetch that built its handler.
	 */
	private XlsSaxSheetContentHandlerLowLevel sheetHandler = null;

    public XlsxSaxReaderLowLevel(String aXlsxFile) throws Exception
    {
    	xlsxFile = new File(aXlsxFile);
    	if (!xlsxFile.exists())
    	{
    		throw new Exception("Not found or not a file: " + xlsxFile.getPath());
    	}
    	init();
    }

    public XlsxSaxReaderLowLevel(String aXlsxFile, String aSheetName) throws Exception
    {
    	xlsxFile = new File(aXlsxFile);
    	if (!xlsxFile.exists())
    	{
    		throw new Exception("Not found or not a file: " + xlsxFile.getPath());
    	}
    	specificSheet = aSheetName;
    	specificSheetGiven = true;
    	init();
    }
    
    private void init() throws Exception 
	  {    
	    try 
	    { 
	        xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
		    
	        processAllSheets();

	        xlsxPackage.close();
	    } 
	    catch (Exception e) 
	    {
	    	// The stack trace is printed only in debug mode, because the rethrown exception keeps
	    	// just the message.
	    	if (debug) e.printStackTrace();
	    	if (xlsxPackage != null)
	    		xlsxPackage.revert();
	        throw new Exception("Problem while parsing Excel file: " + e.getMessage());
	    }
		// Dropping the handler leaves only the data the sheets still reference, and a garbage
		// collection is then requested.
		sheetHandler = null;
		System.gc();
	}
  
    
    public void processAllSheets() throws Exception {

    	XSSFReader xssfReader = new XSSFReader( xlsxPackage );
    	Iterator<InputStream> sheetsData = xssfReader.getSheetsData();

    	ReadOnlySharedStringsTable sst = null;

    	Monitor.memSize("*** before SST:");

		Monitor.startSST();
		
    	// The shared-strings table is built once and given to every sheet's handler.
    	sst = new ReadOnlySharedStringsTable( xlsxPackage);

    	Monitor.endSST();
    	
    	Monitor.memSize("*** after SST: ");

    	StylesTable styles = xssfReader.getStylesTable();

    	XMLReader sheetParser ;

    	while (sheetsData.hasNext()) 
    	{

    		// A parser and handler are built even for sheets that the filter below then skips.
    		sheetParser = fetchSheetParser( xssfReader, sst, styles );

    		InputStream sheet = sheetsData.next();

			sheetName = ((XSSFReader.SheetIterator) sheetsData).getSheetName();
			// With a sheet name given, only that sheet is read.
			if (specificSheetGiven && !sheetName.equals(specificSheet))
			{
				sheet.close();
				continue;
			}

    		InputSource sheetSource = new InputSource( sheet );

	    	currentSheet = new ExcelReaderSheet(sheetName);
	    	sheets.add(currentSheet);
			
			sheetParser.parse( sheetSource );

			// The handler read here is the one fetchSheetParser built for this sheet, since the
			// field is replaced on each pass.
			currentSheet.setRowsList(sheetHandler.getRows());
			currentSheet.setMergedRegions(sheetHandler.getMergedCells());
			
    		sheet.close();
    	}

    	Monitor.setNumOfSheets(sheets.size());

    	Monitor.memSize("*** after parse:");

    	Monitor.endParse();

    	Monitor.addEntryToMonFile();
    	
    	sst = null;
    	System.gc();

    	Monitor.memSize("*** after parse after GC:");

    	// The first sheet read becomes current, whichever sheets were requested.
    	currentSheet = sheets.get(0);
    }

    
    public XMLReader fetchSheetParser( XSSFReader xssfReader, ReadOnlySharedStringsTable sst, StylesTable styles )
    throws SAXException, InvalidFormatException, IOException
    {
    	// Xerces is named explicitly; if that class cannot be loaded, the factory throws
    	// SAXException.
    	XMLReader parser = XMLReaderFactory.createXMLReader(
    		"org.apache.xerces.parsers.SAXParser"
    			);

    	// sheet XML comes from the user's file: never resolve external entities or DTDs
    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    
		sheetHandler = new XlsSaxSheetContentHandlerLowLevel( xssfReader, sst, styles );

    	parser.setContentHandler( sheetHandler );

    	return parser;
    }
    
}
