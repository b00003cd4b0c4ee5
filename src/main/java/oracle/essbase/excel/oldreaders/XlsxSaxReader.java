/*
 * Loads every worksheet of an XLSX file, or only the named one, into ExcelReaderSheet objects
 * using POI's streaming sheet parser. Cells therefore arrive as formatted strings rather than
 * through a full workbook model. A constructor checks that the file exists, then init opens the
 * package read-only and runs process. process gives each sheet its own XlsxSaxSheetContentHandler
 * and stores that handler's rows on the sheet. The file, sheet filter, package, sheet list and
 * current sheet are inherited fields, and the whole read happens inside the constructor.
 */
package oracle.essbase.excel.oldreaders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import oracle.essbase.excel.reader.ExcelReaderSheet;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings("rawtypes")
public class XlsxSaxReader extends GeneralXlsxSaxReader
{
	/**
	 * Replaced for each sheet, so it holds only the rows of the sheet read last.
	 */
	private XlsxSaxSheetContentHandler xlsxSheetContentHandler = null;

    public XlsxSaxReader(String aXlsxFile) throws Exception
    {
    	xlsxFile = new File(aXlsxFile);
    	if (!xlsxFile.exists())
    	{
    		throw new Exception("Not found or not a file: " + xlsxFile.getPath());
    	}
    	init();
    }

    public XlsxSaxReader(String aXlsxFile, String aSheetName) throws Exception
    {
    	xlsxFile = new File(aXlsxFile);
    	if (!xlsxFile.exists())
    	{
    		throw new Exception("Not found or not a file: " + xlsxFile.getPath());
    	}
    	// Set before init because process filters sheets by these fields during construction.
    	specificSheet = aSheetName;
    	specificSheetGiven = true;
    	init();
    }
    
    private void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings,
            XSSFSheetXMLHandler.SheetContentsHandler sheetHandler, InputStream sheetInputStream)
            throws IOException, ParserConfigurationException, SAXException {
        DataFormatter formatter = new DataFormatter();
        InputSource sheetSource = new InputSource(sheetInputStream);
        try {
            XMLReader sheetParser = SAXHelper.newXMLReader();
            // Passing null for comments means cell() receives no comment, and false makes formula
            // cells report their cached results rather than the formula text.
            ContentHandler handler = new XSSFSheetXMLHandler(styles, null, strings, sheetHandler, formatter, false);
            sheetParser.setContentHandler(handler);
            sheetParser.parse(sheetSource);
        } catch(ParserConfigurationException e) {
            // The configuration failure becomes unchecked, and init still catches and rewraps it.
            throw new RuntimeException("SAX parser appears to be broken - " + e.getMessage());
        }
    }

  /**
   *
   * Reads the rows of every sheet (or only of the requested sheet) into ExcelReaderSheet objects
   *
   * @throws Exception - problem while processing the Excel content
   */
  private void process()
          throws IOException, OpenXML4JException, ParserConfigurationException, SAXException 
  {
      ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(xlsxPackage);
      XSSFReader xssfReader = new XSSFReader(xlsxPackage);
      StylesTable styles = xssfReader.getStylesTable();
      XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

      while (iter.hasNext()) 
      {
          InputStream stream = iter.next();
          // The iterator's name belongs to the stream just returned by next(), so these two calls
          // must stay in this order.
          sheetName = iter.getSheetName();
          if (specificSheetGiven)
          {
        	  if (!sheetName.equals(specificSheet))
        	  {
        		  continue;
        	  }
          }
     	  currentSheet = new ExcelReaderSheet(sheetName);
    	  sheets.add(currentSheet);

    	  // A fresh handler for each sheet keeps rows from different sheets apart.
    	  xlsxSheetContentHandler = new XlsxSaxSheetContentHandler();
    	  xlsxSheetContentHandler.debug = debug;
    	  
          processSheet(styles, strings, xlsxSheetContentHandler, stream);
          currentSheet.setRowsList(xlsxSheetContentHandler.getRows());
          
          stream.close();
      }
      
      // After the loop, the first sheet read becomes current, whichever sheets were requested.
      currentSheet = sheets.get(0);
  }
  
  /**
*
* Initiates the processing of the XLSX workbook file.
*
* @throws Exception - if there is an error while processing the file.
*/
private void init() throws Exception 
{    
    try 
    { 
        // READ access opens the file without changing it; on failure, revert closes the package
        // without saving.
        xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
        process();
        xlsxPackage.close();
    } 
    catch (Exception e) 
    {
        if (xlsxPackage != null)
            xlsxPackage.revert();
        // Only the cause's message is kept; its type and stack trace are dropped.
        throw new Exception("Problem while parsing Excel file: " + e.getMessage());
    }
  }

@Override
public String getSheetName() 
{
	return currentSheet.getName();
}

@Override
public ArrayList<CellRangeAddress> getMergedRegions() 
{
	// This reader collects no merged regions, so callers receive null rather than an empty list.
	return null;
}

@Override
public int getNumberOfRowsInCurrentSheet() 
{
	return currentSheet.getRowsList().size();
}

}
