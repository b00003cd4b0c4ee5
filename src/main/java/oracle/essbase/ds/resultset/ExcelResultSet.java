/*
 * Reads the rows of one worksheet in a spreadsheet file for an Excel data source and returns each
 * row as an array of Cells. It fills FileResultSet's initializeReader, readRecord and closeReader
 * hooks. initializeReader opens a reader for the configured sheet and reads ahead to the first row
 * at or past the start row. readRecord returns that held row first, then each following row until
 * the end-row count is reached or the sheet runs out, and getCellValue turns each spreadsheet cell
 * into text.
 */
package oracle.essbase.ds.resultset;

import java.text.DateFormat;

import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.ExcelFileDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DataSourceUtil;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * The resultset can be positioned to a startRow and endRow in the workbook. This class
 * parses the row and gives the column values back when next() is called. The column values
 * are parsed according to the argument passed when getXXX() methods are called.
 *
 */
public class ExcelResultSet extends FileResultSet implements DSResultSet
{
    private String sheetName;
    UnifiedReader excelReader = null;
    /**
     * Row number, compared with getRowNum, where reading begins; it defaults to 1 and drops by one
     * when there is no header row.
     */
    private int startRow = -1;
    /**
     * -1 means no end limit; otherwise reading stops once currentRowIndex reaches this value.
     */
    private int endRow = -1;
    private int startCol; //Not configurable as of now
    /**
     * -1 turns off the upper column bound checked in readRecord.
     */
    private int endCol = -1;// Not configurable as of now.
    private int currentRowIndex = 0;   // Since first row is 0
    /**
     * Row found by the start-row scan; the scan has already taken it from the reader, so
     * readRecord must return this held row on its first call.
     */
    private ExcelReaderRow firstRow;
    private DateFormat dateFormat;
    
    public ExcelResultSet( String schemaName, DataSourceType dataSource, String []VTIColumns ) throws DataSourceException 
    {
        this.dataSource=dataSource;
        this.VTIColumns=VTIColumns;
        
        initialize(schemaName);
    }
    
    // initializeReader is called in base class..
    @Override
    protected void initializeReader() throws DataSourceException
    {
        try
        {
           ExcelFileDataSourceType ds = (ExcelFileDataSourceType) dataSource;
           // Example: with no startRow set and no header row, startRow becomes 0, so the first row
           // the reader returns is kept.
           startRow = ds.getStartRow() != null ? ds.getStartRow().intValue() : 1;
           endRow = ds.getEndRow() != null ? ds.getEndRow().intValue() : -1;
           sheetName = ds.getSheet();
           startCol = 1;
           endCol = -1;

           boolean hasHeaderRow = ds.getHeaderRow() != 0;

           // Without a header row, one row less is skipped.
           if(!hasHeaderRow)
           {
               --startRow;
           }
           
           if(StringUtils.isEmpty(sheetName)) throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_SHEET);
           dateFormat = null;                    
           excelReader = DataSourceUtil.initializeExcelReader(DataSourceUtil.getAbsoluteFilePath(filePath), sheetName);
           currentRowIndex = startRow;           
           // Rows are skipped by row number, as empty rows are not returned; the first row past
           // them is kept for readRecord.
           firstRow = excelReader.getNextRow();
           // A sheet that ends before the start row leaves firstRow null, so the first readRecord
           // call returns null.
           while(firstRow != null && firstRow.getRowNum() < startRow)
           {
               firstRow = excelReader.getNextRow();
           }
       
        }catch(Exception e)
        {
           throw wrap(e);
        }
    }
    
    @Override
    public Cell[] readRecord() throws DataSourceException
    {
        try {
           // The limit counts records returned, not sheet row numbers: startRow 3 and endRow 6
           // give at most three records, even when the reader skipped empty rows between them.
           if(endRow != -1 && currentRowIndex >= endRow) return null;

           // The held row is used only while currentRowIndex still equals startRow, which is the
           // first call.
           ExcelReaderRow row = currentRowIndex == startRow ? firstRow : excelReader.getNextRow();
           if(row == null) return null;

           Cell []cells = new Cell[VTIColumns.length];
           int i=0;

           for(String col: dsColumnActualIndexMap.keySet())
           {
               Integer colIdx = dsColumnActualIndexMap.get(col);
               if(colIdx != null && colIdx >=0)
               {
                   // With startCol 1 and endCol -1, the only indexes rejected are those below 1.
                   if(colIdx < startCol || (endCol != -1 && colIdx > endCol+1))
                   {
                       throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_INDEX_OUTSIDERANGE_ERROR, new Object[] {col,String.valueOf(startRow),String.valueOf(endRow), dataSource.getName()});
                   }
                   cells[i] = ExcelResultSet.getCellValue(row.getCell(colIdx));
                   i++;
               }
               else
               {
                   throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_INDEX, new Object[] {Integer.toString(colIdx), dataSource.getName()});
               }
           }
           currentRowIndex++;
           return cells;
        } catch (Exception e)
        {
            throw new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_NEXT_RECORD_ERROR, new Object[] {dataSource.getName()});
        }
    }

    /**
     * A missing cell is flagged as null. A number not formatted as a date becomes Excel-style text
     * through NumberToTextConverter, e.g. 5.0 gives "5". Date-formatted numbers and all other cell
     * types use the reader's string value and are not flagged as null, even when that value is
     * empty.
     */
    public static Cell getCellValue(ExcelReaderCell excelReaderCell) {
        if (excelReaderCell == null) {
            return new Cell(null, true);
        }

        if (excelReaderCell.getCellType() == ExcelReaderCell.ERCellType.NUMERIC) {
            if (excelReaderCell.isCellDateFormatted()) {
                return new Cell(excelReaderCell.getStringCellValue(), false);
            } else {
                return new Cell(NumberToTextConverter.toText(excelReaderCell.getNumericCellValue()), false);
            }
        } else {
            return new Cell(excelReaderCell.getStringCellValue(), false);
        }
    }

    @Override
    protected void closeReader() throws DataSourceException {
        DataSourceUtil.closeReader(excelReader);
    }
}
