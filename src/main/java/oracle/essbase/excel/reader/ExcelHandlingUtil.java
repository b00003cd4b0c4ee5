/*
 * Chooses a reader implementation from a file name's ending and returns it behind
 * ExcelReaderInterface. The UnifiedReader overload also handles .essbasesource paths, picks the
 * smart reader for xlsx when asked, and records the chosen ReaderType. The other two overloads
 * cover only xlsx, xlsm, xls, csv and tsv, one of them also moving to a named sheet. isLargeExcel
 * estimates a workbook's unpacked size from its zip entries.
 */
package oracle.essbase.excel.reader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.essbase.excel.BIExcelToCSV.XlsxSaxSmartReaderLowLevelMT;
import oracle.essbase.excel.reader.UnifiedReader.ReaderType;
import oracle.essbase.excel.util.DBXException;

public class ExcelHandlingUtil {
	private static final GenericLogger logger = new GenericLogger();
	
	public ExcelHandlingUtil() {
	}
	public static ExcelReaderInterface getExcelReaderByFileType(String inputFile, UnifiedReader uReader) throws DBXException  {
		
		ExcelReaderInterface excelReader = null;
		
		try {
			// Used only by the smart reader; the replace is case-sensitive, so book.xlsx gives
			// book.out.csv while BOOK.XLSX is left unchanged.
			String outputCsvPath = inputFile.replace(".xlsx", ".out.csv").replace(".xlsm", ".out.csv");
			// A path holding .essbasesource but ending in .csv is switched back:
			// src.essbasesource.csv becomes src.essbasesource.essbasesource, which then reaches
			// EssbaseSourceReader.
			if ( inputFile.toLowerCase().contains(".essbasesource")){
				inputFile = inputFile.replaceAll("\\.csv$", ".essbasesource");
			}
			
			// Endings are compared in lower case and without the dot, so NAME.XLSX matches, and so
			// does any name whose last letters are xlsx.
			if ((inputFile.toLowerCase().endsWith("xlsx") || inputFile.toLowerCase().endsWith("xlsm") )) {
				if ( uReader.isUseSmartReader()) {
					excelReader = new XlsxSaxSmartReaderLowLevelMT (inputFile, outputCsvPath, true, uReader);
					uReader.setReaderType(ReaderType.READER_SMART_XLSX);

				} else {
	    			excelReader = new XlsxSaxReaderLowLevelMT(inputFile, uReader.isRequireExcelMetadataFirst());
					uReader.setReaderType(ReaderType.READER_XLSX);
				
				}
			} else {
				if (inputFile.toLowerCase().endsWith("xls")) {
					excelReader = new XlsDomReader(inputFile);
					uReader.setReaderType(ReaderType.READER_XLS);
				} else {
					if (inputFile.toLowerCase().endsWith("csv") || inputFile.toLowerCase().endsWith("tsv")) {
						excelReader = new CSVReader(inputFile);
						uReader.setReaderType(ReaderType.READER_CSV);
					} else 
						if (inputFile.toLowerCase().endsWith("essbasesource")) {
							excelReader = new EssbaseSourceReader(inputFile);
							uReader.setReaderType(ReaderType.READER_ESSBASE);
					} else {
						uReader.setReaderType(ReaderType.READER_UNKNOWN);
						logger.debug("Can't read file: Unknown file type");
						throw new DBXException("Can't read file: Unknown file type");
					}
				}
			}
			return excelReader;
			
		} catch (Exception e) {
			logger.error(e.getMessage());
			excelReader = null;
			e.printStackTrace();
			throw new DBXException(e.getMessage());
		}		
	}	
	
	public static ExcelReaderInterface getExcelReaderByFileType(String inputFile) throws DBXException {
		ExcelReaderInterface excelReader = null;
	
		try {
			if ( inputFile.toLowerCase().endsWith("xlsx") || inputFile.toLowerCase().endsWith("xlsm") ) {
				excelReader = new XlsxSaxReaderLowLevelMT(inputFile); 	
			} else {
				if (inputFile.toLowerCase().endsWith("xls")) {
					excelReader = new XlsDomReader(inputFile);
				} else {
					if (inputFile.toLowerCase().endsWith("csv") || inputFile.toLowerCase().endsWith("tsv")) {
						excelReader = new CSVReader(inputFile);
					} else {
						logger.debug("Can't read file: Unknown file type");
						throw new DBXException("Can't read file: Unknown file type");
					}
				}
			}
			return excelReader;
			
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
			throw new DBXException(e);
		}		
	}	
	
	public static ExcelReaderInterface getExcelReaderByFileType(String inputFile, String sheet) throws DBXException {
		ExcelReaderInterface excelReader = null;
	
		try {
			if ( inputFile.toLowerCase().endsWith("xlsx") || inputFile.toLowerCase().endsWith("xlsm") ) {
				excelReader = new XlsxSaxReaderLowLevelMT(inputFile); 	
				// The reader starts on the first sheet and is moved on to the one asked for.
				while (!excelReader.getSheetName().equals(sheet)) {
					// When the sheets run out, the reader is closed with finish before throwing,
					// and the catch below wraps that DBXException again.
					if (!excelReader.getNextSheet()) {
						excelReader.finish();
						throw new DBXException("Excel file (" + inputFile + ") does not contain requested sheet (" + sheet + ")");
					}
				}
			} else {
				if (inputFile.toLowerCase().endsWith("xls")) {
					excelReader = new XlsDomReader(inputFile, sheet);
				} else {
					if (inputFile.toLowerCase().endsWith("csv") || inputFile.toLowerCase().endsWith("tsv")) {
						// CSV has one sheet, so the requested sheet name is not used here.
						excelReader = new CSVReader(inputFile);
					} else {
						logger.debug("Can't read file: Unknown file type");
						throw new DBXException("Can't read file: Unknown file type");
					}
				}
			}
			return excelReader;
			
		} catch (Exception e) {
			logger.error(e.toString());
			e.printStackTrace();
			throw new DBXException(e);
		}		
	}	

	public static boolean isLargeExcel(String excelFileName){
		ZipInputStream zis = null;
		float extractedSize =0.0f;
		try{
			FileInputStream fis = new FileInputStream(excelFileName);
			zis = new ZipInputStream(fis);
			ZipEntry ze = null;
			// Sizes come from the entry headers; an entry whose size is not known reports -1 and
			// lowers the sum by one.
			while ((ze = zis.getNextEntry()) != null) {
				extractedSize += ze.getSize();
			}
		}catch(Exception e){
			//do nothing as we don't need to display the result
			return false;
		} finally{
			try {
				if ( zis !=null) {
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
		//greater than 40MB
		return extractedSize> 4*10*1024*1024 || extractedSize < 0 ;
	}
}
