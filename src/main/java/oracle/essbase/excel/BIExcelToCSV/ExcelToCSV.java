/*
 * Drives the conversion of one sheet to CSV through a UnifiedReader and a CSVWriter. Flat mode
 * copies every row cell by cell. Otherwise convert finds the report bounds from reader metadata or
 * from the sheet range text, analyzes merged regions, skips rows up to a header of matching width,
 * and copy writes the header and each remaining row not marked bad. The reader is read forward
 * only, so rows consumed during the header search are never written.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.util.ArrayList;

import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.ArrayOperations;
import oracle.essbase.excel.util.DBXException;
import oracle.essbase.excel.writer.CSVWriter;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

public class ExcelToCSV {

	private CSVWriter csvWriter;
	private UnifiedReader excelReader;

	private int firstColumn;
	private int lastColumn;
	private int firstRow;
	private int lastRow;

	private ArrayList<CellRangeAddress> mergedRegions;
	private AnalyzeMergedRegions analyzeMergedRegions = null;
	private AnalyzeExcelRows analyzeExcelRows;
	private boolean printHeader = true;
	private int[] rowCellCountStatistics;


	private int reportWidth;
	private boolean expandDateHierarchy;
	private int[] rowCellFirstStatistics;
	private int[] rowCellLastStatistics;
	
	public ExcelToCSV(String excelFilePath, String outputFilePath, String fileName, boolean keepCaseOfInput) {

		// On DBXException the trace is printed and the writer or reader stays null.
		try {
			csvWriter = new CSVWriter(fileName);
			excelReader = new UnifiedReader(excelFilePath, keepCaseOfInput, null);
		} catch (DBXException e) {
			e.printStackTrace();
		}
	}
	
	public void convert(boolean convertToFlat) {

		String range;

		try {
			
			if (convertToFlat) {
				convertFlat();
			} 
			else {

				
				// The first row is read here and passed on as the first header candidate.
				ExcelReaderRow row = excelReader.getNextRow();
				range = excelReader.getSheetRange();

				if (excelReader.getMetaDataExists()) {
					lastRow = excelReader.getLastRowNumber();
					rowCellCountStatistics = excelReader.getRowCellCountStatistics();
					rowCellFirstStatistics = excelReader.getRowCellFirstStatistics();
					rowCellLastStatistics = excelReader.getRowCellLastStatistics();
					// mergedRegions is only loaded in this branch; the range branch analyzes
					// whatever the field already holds.
					mergedRegions = excelReader.getMergedRegions();
				
					if (rowCellCountStatistics != null) {
						// the most frequent cell count per row is taken as the report width
						reportWidth = ArrayOperations.getIndexOfMax(rowCellCountStatistics)+1;
						// Bounds come from the statistics entry at the chosen width: a most
						// frequent count at index 3 gives width 4 and reads entry 3.
						lastColumn  = rowCellLastStatistics[reportWidth-1];
						firstColumn = rowCellFirstStatistics[reportWidth-1];
					}
					mergedRegionsAnalyze();
				}
				else {

				if (range == null || range.equals("")) {
					System.out.println("Error - dimension range not valid");	
					return;	
				}
				
				String rangeSplit[] = range.split(":");
				
				if (rangeSplit.length < 2){
					System.out.println("Error - dimension range not valid");	
					return;						
				}
					
				
							
				// For the range A1:D20 this gives firstColumn 0, lastColumn 3, lastRow 19 and a
				// report width of 4.
				CellReference cellRefFirst = new CellReference(rangeSplit[0]); 					
				CellReference cellRefLast = new CellReference(rangeSplit[1]); 
				
				firstColumn = cellRefFirst.getCol();
				lastColumn = cellRefLast.getCol();
				lastRow = cellRefLast.getRow();
				
				reportWidth = (lastColumn -  firstColumn ) + 1;
				// firstRow is only set after the header is found, so the analysis uses its current
				// value, which is 0 on a fresh instance.
				mergedRegionsAnalyze();

				}
				analyzeExcelRows = new AnalyzeExcelRows(csvWriter, analyzeMergedRegions);

				
				if (!analyzeExcelRows.moveAfterHeaderAndSetColumnsAndRowParams(excelReader, reportWidth, row)) {
					    System.out.println("Error - report structure not identified valid");		
					    return;
				}
				
				ExcelReaderRow rFirstRow = analyzeExcelRows.getHeaderRow();

				// Data starts on the row after the header.
				if (rFirstRow != null)  firstRow = rFirstRow.getRowNum() + 1;
				else firstRow = 1;
										
				copy(analyzeMergedRegions);						
				csvWriter.close();
				excelReader.finish();
			}
			
		} catch (DBXException e) {
			e.printStackTrace();
		}

	}
	

	public int[] getRowCellCountStatistics() {
		return rowCellCountStatistics;
	}




	public void setPrintHeader(boolean printHeader) {
		this.printHeader = printHeader;
	}


	private void mergedRegionsAnalyze() {

		analyzeMergedRegions = new AnalyzeMergedRegions(mergedRegions, firstColumn, lastColumn, firstRow, lastRow, reportWidth );
		analyzeMergedRegions.analyze();	
	}

	/**
	 * A new row analyzer is used so that the header search's state is not reused; it gets the
	 * recurring column flags from the merge analysis.
	 */
	public void copy(AnalyzeMergedRegions analyzeMergedRegions) {
		 
		ExcelReaderRow row = null;

		ExcelReaderRow headerRow = analyzeExcelRows.getHeaderRow(); 

		AnalyzeExcelRows curAnalyzeExcelRows = new AnalyzeExcelRows(csvWriter, analyzeMergedRegions);
		
		curAnalyzeExcelRows.setRecurring(analyzeMergedRegions.getRecurring());
		if (printHeader) {
			if (headerRow != null) {
				curAnalyzeExcelRows.processRow(headerRow);
				curAnalyzeExcelRows.csvWriteRow();
				// Statistics from the header are discarded so they do not count as data.
				curAnalyzeExcelRows.clearStatistics();
			}
		}

		while ((row = excelReader.getNextRow()) != null) {
									
			// A row is kept if it is not marked bad and either has exactly reportWidth fields or
			// lies at least 15 rows above lastRow. With lastRow 100, row 85 is kept at any width,
			// while row 90 needs a matching width.
			if (! (analyzeMergedRegions.isBadRow(row.getRowNum())) &&
					(row.getNumberOfFields() == reportWidth || row.getRowNum() <= lastRow - 15)) {
				curAnalyzeExcelRows.processRow(row);
				curAnalyzeExcelRows.csvWriteRow();
			}
		}
		curAnalyzeExcelRows.close();
		
	}



	public ExcelReaderRow getHeaderRow() {
		return analyzeExcelRows.getHeaderRow();
	}
	
	public void setDoubleQuoteAsBackSlashDoubleQuotes(boolean enable) {
		csvWriter.setDoubleQuoteAsBackSlashDoubleQuotes(enable);
	}

	public void setExpandDateHierarchy(boolean expandDateHierarchy) {
		this.expandDateHierarchy = expandDateHierarchy;
		
	}
	
	
	/**
	 * No merge analysis runs here, so the analyzer gets whatever analyzeMergedRegions holds,
	 * possibly null; processRowFlat does not use it.
	 */
	public void convertFlat() {

		ExcelReaderRow row = null;
		
	    analyzeExcelRows = new AnalyzeExcelRows(csvWriter, analyzeMergedRegions);

		while ((row = excelReader.getNextRow()) != null) {
			analyzeExcelRows.processRowFlat(row);
			analyzeExcelRows.csvWriteRow();				
		}
		
		csvWriter.close();
		try {
			excelReader.finish();
		} catch (DBXException e) {
			e.printStackTrace();
		}
	}


}
