/*
 * Reads the rows of a delimited text file for a file data source and returns each row as an array
 * of Cells. It fills FileResultSet's initializeReader, readRecord and closeReader hooks, using the
 * inherited filePath and dsColumnActualIndexMap. initializeReader opens the stream, picks the
 * delimiter, skips to the start row and fixes the end row. readRecord returns one record's mapped
 * columns per call until the end row or the end of the file, and closeReader closes the stream.
 */
package oracle.essbase.ds.resultset;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Iterator;

import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DataSourceUtil;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public class DelimitedFileResultSet extends FileResultSet implements DSResultSet{

    private DateFormat dateFormat;
    private Iterator<CSVRecord> records;
    private InputStream fis;
    private Long currentRowIndex = 0L; // First row should be 0(Apache Iterator).
    /**
     * Last zero-based record position to read, or null for no limit.
     */
    private Long endRow;

    public DelimitedFileResultSet( String schemaName, DataSourceType dataSource, String []VTIColumns ) throws DataSourceException
    {
        this.dataSource=dataSource;
        this.VTIColumns=VTIColumns;

        initialize(schemaName);
    }

    @Override
    protected void initializeReader() throws DataSourceException {
        try {
            DelimitedFileDataSourceType ds = (DelimitedFileDataSourceType) dataSource;
            fis = DataSourceUtil.loadStreamFromPath(filePath);

            dateFormat = null;

            String delim = DataSourceUtil.getDelimiterValue(ds.getDelimeter());
            // When the helper returns "Custom", the delimiter comes from the data source's custom
            // setting instead.
            if(delim.equals("Custom"))
            {
                delim = ds.getCustomDelimiter();
            }

            records = DataSourceUtil.getCSVRecordsIterator(delim, fis);

            // Example: startRow 3 with a header row skips records 0 to 2 and sets currentRowIndex
            // to 3; without a header it skips 2 records and starts at 2. A null startRow skips
            // nothing and leaves the index at 0.
            Long startRow = ds.getStartRow();
            boolean hasHeaderRow = ds.getHeaderRow() != 0;
            // Without a header row, one row less is skipped.
            if(!hasHeaderRow && startRow != null) {
                startRow = startRow - 1;
            }
            if(startRow != null) {
                currentRowIndex = startRow;
                while(startRow > 0) {
                    records.next();
                    --startRow;
                }
            }

            // Iterator get will take care of zero based indexing for end row.
            this.endRow = ds.getEndRow() == null ? null : ds.getEndRow()-1;

        } catch (Exception e){
            throw wrap(e);
        }
    }

    @Override
    public Cell[] readRecord() throws DataSourceException {
        try {
            // Example: endRow 10 is stored as 9, so with startRow 3 and a header row, records at
            // positions 3 through 9 are returned, seven in all.
            if(this.endRow != null && this.currentRowIndex > this.endRow) {
                return null;
            }
            if(!records.hasNext()) {
                return null;
            }

            CSVRecord record = records.next();
            Cell []cells = new Cell[VTIColumns.length];
            int i=0;

            // Builds one cell per mapped column in the map's key order; an empty value gives a
            // cell flagged as null.
            for(String col: dsColumnActualIndexMap.keySet())
            {
                Integer colIdx = dsColumnActualIndexMap.get(col);
                if(colIdx != null && colIdx >=0)
                {
                    String cellValue = record.get(colIdx);
                    cells[i] = new Cell(cellValue, StringUtils.isEmpty(cellValue));
                    i++;
                }
                else
                {
                    throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_INDEX, new Object[] {Integer.toString(colIdx), dataSource.getName()});
                }
            }
            ++this.currentRowIndex;
            return cells;
        } catch (Exception e)
        {
            // Any failure, including the invalid-index error above, is reported as a next-record
            // error for this data source.
            throw new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_NEXT_RECORD_ERROR, new Object[] {dataSource.getName()});
        }
    }

    @Override
    protected void closeReader() throws DataSourceException {

       // A stream that was never opened is skipped; an IOException on close becomes a stream-close
       // error.
       if(fis != null)
       {
           try
           {
               fis.close();
           } catch (IOException e)
           {
               throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_STREAM_CLOSE_ERROR, new Object[] {dataSource.getName()});
           }
       }

    }
}
