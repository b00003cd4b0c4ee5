/*
 * Opens an .xlsx file as a full in-memory XSSFWorkbook and passes it to GeneralDomReader, which
 * does the reading; the second constructor also passes a sheet name. The remaining interface
 * methods here return null or -1, or do nothing.
 */
package oracle.essbase.excel.oldreaders;

import java.io.FileInputStream;
import java.io.IOException;

import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.GeneralDomReader;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxDomReader extends GeneralDomReader {
	
	/**
	 * The whole workbook is parsed into memory here; an unreadable or missing file surfaces as an
	 * IOException from the constructor.
	 */
	public XlsxDomReader(String xlsxFileName) throws IOException {
		super(new XSSFWorkbook(new FileInputStream(xlsxFileName)));
	}
	/**
	 * What the sheet name selects is decided by GeneralDomReader.
	 */
	public XlsxDomReader(String xlsxFileName, String sheetName) throws IOException {
		super(new XSSFWorkbook(new FileInputStream(xlsxFileName)), sheetName);
	}

	public void setReadMetadataOnly(boolean value) {
	}
	
	
    public void finish() throws Exception {
        
      }

	@Override
	public int[] getRowCellCountStatistics() {
		return null;
	}

	@Override
	public int[] getRowCellFirstStatistics() {
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics() {
		return null;
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public ExcelReaderRow peekNextRow() {
		return null;
	}

	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return null;
	}

	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return null;
	}

	@Override
	public ExcelReaderRow getHeaderRow() {
		return null;
	}

	/**
	 * -1 is returned whatever the workbook holds.
	 */
	@Override
	public int getLastValidRowNumber() {
		return -1;
	}

	@Override
	public int[] getWidthMergeCount() {
		return null;
	}
}
