/*
 * Parses one .xlsx sheet's XML through SAX and builds a list of ExcelReaderRow objects plus the
 * sheet's merged ranges. startElement records, for each cell tag, its column, style format and
 * value type; it starts a fresh cell list at each row tag and collects mergeCell ranges.
 * characters appends text to lastContents, which every start tag clears. endElement turns value
 * text into a cell, resolving shared strings and formatting numbers, and stores a finished row if
 * it has cells. State passes between the three callbacks through fields, so the results are read
 * with getRows and getMergedCells after parsing ends.
 */
package oracle.essbase.excel.oldreaders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XlsSaxSheetContentHandlerLowLevel extends DefaultHandler {

	private ReadOnlySharedStringsTable sharedStringsTable;
	private StylesTable stylesTable;
   
	/**
	 * Text gathered since the most recent start tag.
	 */
	private String lastContents;
	/**
	 * Raw numeric text from before formatting; it is put back into non-date cells, then cleared.
	 */
	private String saveOriginalLastContents = null;
	/**
	 * True from a shared-string cell's start tag until the next end tag, where the index is
	 * resolved.
	 */
	private boolean valueIsInStringTable;
	  
	/**
	 * A new list is made for each row tag; a row is stored only if at least one cell was added.
	 */
	private List<ExcelReaderCell> cells = null;
	private ArrayList<ExcelReaderRow> rows = new ArrayList<ExcelReaderRow>();
	
	public boolean debug = false;
	
	public ArrayList<ExcelReaderRow> getRows() {
		  return rows;
	}
	
	ExcelReaderCell.ERCellType currentCellType = ExcelReaderCell.ERCellType.BLANK;
	private int cellCol = 0;
	private int currentRow = 0;
	private String lastFormula = null;
	private String styleIndex = null;
	XSSFCellStyle cellStyle = null;
	short formatIndex = 0;
	String formatString = null;
	private ArrayList<CellRangeAddress> mergedCells = new ArrayList<CellRangeAddress>();
	

	/**
	 * Keeps the shared strings table, used for resolving "s" cells, and the styles table, used for
	 * number formats.
	 */
	XlsSaxSheetContentHandlerLowLevel(
						XSSFReader xssfReader,
						ReadOnlySharedStringsTable sharedStringsTable,
						StylesTable stylesTable) throws InvalidFormatException, IOException {
		this.sharedStringsTable = sharedStringsTable;

		this.stylesTable = stylesTable;

	}
   
	public void startElement(String uri, String localName, String name,
			                  Attributes attributes) throws SAXException {
			
		if(name.equals("c")) {
			//<c r="D3" s="21" t="n">
			//<v>23478</v>
			//</c>
			//The attribute t must be one of "b" (Boolean), "e" (error), "inlineStr" (inline string), "n" (Number), "s" (Shared String), or "str" (String).
			//The attribute s is the index of the cell in the cellXfs collection corresponding to the cell XF record.
		    
			  cellCol = (new CellReference(attributes.getValue("r"))).getCol();
				  
			  styleIndex = attributes.getValue("s");
			  if (styleIndex != null) {
				  // The s value indexes the cellXfs styles; when a style gives no format string,
				  // the built-in format with the same index is used.
				  cellStyle = stylesTable.getStyleAt(Integer.parseInt(styleIndex));
				  formatIndex = cellStyle.getDataFormat();                                            
                  formatString = cellStyle.getDataFormatString();

                  if(formatString == null) {
                	  formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                  }
			  }
			  if(debug) {
				  System.out.print(attributes.getValue("r") + " - ");
			  }
			  String cellType = attributes.getValue("t");
			  // "s" is a shared string and "b" a boolean; other types such as "str", "inlineStr" and
			  // "e" hold their text. No t attribute or "n" means numeric.
			  if (cellType != null && !cellType.equals("n")) {
				  if (cellType.equals("s")) {                                                                                                  
					  currentCellType = ExcelReaderCell.ERCellType.STRING;
					  valueIsInStringTable = true;
				  } else if (cellType.equals("b")) {
					  currentCellType = ExcelReaderCell.ERCellType.BOOLEAN;
					  valueIsInStringTable = false;
				  } else {
					  currentCellType = ExcelReaderCell.ERCellType.STRING;
					  valueIsInStringTable = false;
				  }
			  } else {
				  currentCellType = ExcelReaderCell.ERCellType.NUMERIC;
				  valueIsInStringTable = false;
			  }
		} else if (name.equals("row")) {
            // Row numbers in the XML are 1-based and stored 0-based: r="3" gives 2.
            currentRow = Integer.parseInt(attributes.getValue("r")) - 1;
            cells = new ArrayList<ExcelReaderCell>();
        } else if (name.equals("mergeCell")) {
            String mergeRange = attributes.getValue("ref");
            addMergedCellRegion(mergeRange);
        }
    	// Clearing here means a cell's text comes only from its innermost element, such as v, not
    	// from surrounding whitespace.
    	lastContents = "";
    
	}
   
	private void addMergedCellRegion(String mergeRange) {
    	// A range such as "B2:D4" becomes rows 1 to 3 and columns 1 to 3, all 0-based.
    	String strStartCellRef = mergeRange.split(":")[0];
    	String strEndCellRef = mergeRange.split(":")[1];
    	
    	CellReference startCellRef = new CellReference(strStartCellRef);
    	CellReference endCellRef = new CellReference(strEndCellRef);
    	CellRangeAddress cellRng = new CellRangeAddress(startCellRef.getRow(), endCellRef.getRow(), startCellRef.getCol(), endCellRef.getCol());
    	mergedCells.add(cellRng);
    	
	}
	
	public ArrayList<CellRangeAddress> getMergedCells() {
		return mergedCells;
	}
	
	public void endElement(String uri, String localName, String name)
			                     throws SAXException {

		// Runs on the first end tag after a shared-string cell starts, normally its v, turning an
		// index such as "5" into the text of shared entry 5.
		if (valueIsInStringTable) {
			// The cell contents is an index into the string table

			int idx = Integer.parseInt(lastContents);
			lastContents = new XSSFRichTextString(sharedStringsTable.getEntryAt(idx)).toString();
			valueIsInStringTable = false;
		} 

		// Only v and t end tags produce a cell; other end tags fall through to the formula and row
		// branches.
		if (name.equals("v") || name.equals("t")) {			
			// Example t="b", value of 0 for FALSE
			// Example numeric cell with value #REF!
		   if(currentCellType == ExcelReaderCell.ERCellType.NUMERIC && lastContents.startsWith("#")) {
			   // Error value, kept as a string
			   currentCellType = ExcelReaderCell.ERCellType.STRING;
		   } else if(currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {
		   
			    // Parsing happens before formatting, so non-numeric text in a numeric cell throws
			    // NumberFormatException, except text starting with "#", which is handled above.
			    Double doubleValue = Double.parseDouble(lastContents);
			    DataFormatter formatter = new DataFormatter();
			    
			    saveOriginalLastContents = lastContents;
			    
		        if(styleIndex != null) {                                      
		        	// Formats with the cell's style, so 0.5 under "0%" becomes "50%".
		        	lastContents = formatter.formatRawCellContents(doubleValue, formatIndex, formatString);
		        } else {
		        	// No style: use the built-in General format
		        	lastContents = formatter.formatRawCellContents(doubleValue, 0, BuiltinFormats.getBuiltinFormat(0));
                }
		   } else if(currentCellType == ExcelReaderCell.ERCellType.BOOLEAN) {
			   // Boolean cells hold "0" or "1"; anything other than "0" is shown as TRUE.
			   lastContents = (lastContents.equals("0") ? "FALSE" : "TRUE");
		   }

		   if(debug) {
			   System.out.println(lastContents);
		   }
		   
		   // Columns are stored 1-based here, so column D becomes 4.
		   ExcelReaderCell er = new ExcelReaderCell(currentCellType, lastContents, cellCol + 1, false);
		   if(currentCellType == ExcelReaderCell.ERCellType.NUMERIC) {

			   // Date detection needs a style; a numeric cell without an s attribute is never
			   // marked as a date.
			   if(styleIndex != null && HSSFDateUtil.isADateFormat(formatIndex, formatString)) {
				      er.setIsDateFormat(true); 
			   }

			   er.setCellNumericStyle(formatIndex);
		   }
		   
	       if (lastFormula != null) {
	    	   lastFormula = null;
	       }
          
	       // Non-date numbers keep their raw value rather than the formatted text
	       if(saveOriginalLastContents != null) {
	    	   if(!er.isCellDateFormatted()) {
	    		   er.setValue(saveOriginalLastContents);
	    	   }
	    	   saveOriginalLastContents = null;
	       } 
	       cells.add(er);
		} else if(name.equals("f")) {
			lastFormula = lastContents;
		} else if (name.equals("row")) {
	          // Only rows with cells are stored, so list positions can differ from currentRow,
	          // which carries the real 0-based row number.
	          if (cells != null & cells.size() > 0) {                                   
	        	  	 ExcelReaderRow excelRow = new ExcelReaderRow(cells, (currentRow));
			         rows.add(excelRow);
	          }
	    }      
   }
   
   public void characters(char[] ch, int start, int length) throws SAXException {
      // SAX may split one element's text across several calls, so each part is appended.
      lastContents += new String(ch, start, length);
   }
}
