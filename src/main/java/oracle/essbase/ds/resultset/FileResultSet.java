/*
 * Backs file-based result sets that hand one record of Cells at a time to typed getters indexed by
 * Derby column position. initialize resolves the data source's file connection and path, lets the
 * subclass open its reader, then maps each VTI column to the data source column's file index and,
 * for DATE columns, its format. next asks the subclass for the following record, and every getter
 * reads from that current record and updates the shared wasNull flag. close delegates to the
 * subclass to release the reader.
 */
package oracle.essbase.ds.resultset;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.manager.DataSourceConnectionManager;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.ExceptionUtil;

import org.apache.commons.lang.StringUtils;

public abstract class FileResultSet {
    protected DataSourceType           dataSource;
    protected FileConnectionType       connection;
    protected boolean                  wasNull;
    protected String                   filePath;
    /**
     * Keyed by the data source's own spelling of each matched column and valued by its index in
     * the file, in VTI order; loadColumns replaces it on each call.
     */
    protected Map<String, Integer>     dsColumnActualIndexMap;
    /**
     * Case-insensitive ordering lets getDate find a format by VTI name whatever its letter case;
     * only DATE columns get entries.
     */
    protected Map<String, String>      dsColumnDateFormatMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * The current record returned by readRecord, indexed by Derby column position; null until next
     * has run.
     */
    protected Cell[]                   record;
    /**
     * Column names requested by the VTI in Derby column order; loadColumns iterates it, so it must
     * be set before initialize.
     */
    protected String[]                 VTIColumns;

    /**
     * Is implemented by each Driver.
     * 
     * @throws DataSourceException
     */
    protected abstract Cell[] readRecord() throws DataSourceException;

    protected abstract void initializeReader() throws DataSourceException;

    protected abstract void closeReader() throws DataSourceException;

    /**
     * Any failure in readRecord, checked or unchecked, is replaced by a next-record error that
     * carries only the data source name, not the cause.
     */
    public boolean next() throws DataSourceException {
        try {
            record = readRecord();
        } catch (Exception e) {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NEXT_RECORD_ERROR, this.dataSource.getName());
        }

        // A null or zero-length record marks end of input, and it still replaces the previous
        // record.
        if (null == record || 0 == record.length)
            return false;
        else
            return true;
    }

    /**
     * @param schemaName the schema (application) name that prefixes the data source's connection
     */
    public void initialize(String schemaName) throws DataSourceException {
        try {
            String connectionName = dataSource.getConnection();
            // An empty connection name fails at once; like every failure here it ends up wrapped
            // as an initialize error by the catch below.
            if (StringUtils.isEmpty(connectionName)) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
            } else if (connectionName.toUpperCase().startsWith(schemaName + ".")) {
                // Everything after the first dot is kept, so "APP.a.b" becomes "a.b".
                connectionName = connectionName.substring(connectionName.indexOf(".") + 1);
            } else {
                // Clearing schemaName makes the manager look the connection up with no schema.
                schemaName = null;
            }
            // The cast requires the named connection to be a file connection; any other type
            // raises ClassCastException, which the catch reports as an initialize error.
            connection = (FileConnectionType) DataSourceConnectionManager.get(schemaName, connectionName);
            filePath = connection.getPath();
            if (filePath == null || filePath.isEmpty()) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_PATH);
            }
            // The reader is opened before the columns are loaded. Any failure in this method closes
            // the reader and is rethrown as an initialize error carrying the data source name.
            initializeReader();

            loadColumns();
        } catch (Exception e) {
            // closeReader runs even when the failure came before initializeReader, so subclasses
            // must cope with closing a reader that was never opened.
            closeReader();
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_INITIALIZE_ERROR, this.dataSource.getName()));
        }
    }

    /**
     * Each VTI column must be present in datasource columns; names are compared ignoring case.
     * 
     * @throws DataSourceException
     */
    protected void loadColumns() throws DataSourceException {
        // A data source with no column list, or an empty one, is rejected before any matching.
        ColumnsType dsColumns = dataSource.getColumns();
        if (dsColumns == null || dsColumns.getColumn() == null || dsColumns.getColumn().isEmpty()) {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNINFO, this.dataSource.getName());
        }
        List<ColumnType> dsColumnsList = dataSource.getColumns().getColumn();
        dsColumnActualIndexMap = new LinkedHashMap<String, Integer>();

        boolean columnExists = false;
        String vtiDerbyColumnName = null;

        // Each VTI column is converted by the Derby reserved-word helper and matched ignoring
        // case, and the first matching data source column wins. The map is keyed by the data
        // source's own spelling and keeps VTI order. Only DATE columns get an entry in the date
        // format map, keyed by the VTI column name that getDate looks up, ignoring case.
        for (String column : VTIColumns) {
            // Reset for each VTI column so one match does not carry over to the next.
            columnExists = false;
            vtiDerbyColumnName = DerbyReservedWordsHelper.getValidDerbyName(column);
            // try to find this column in datasource columns and populate actual file index
            for (ColumnType dsColumn : dsColumnsList) {
                if (vtiDerbyColumnName.equalsIgnoreCase(dsColumn.getName())) {
                    dsColumnActualIndexMap.put(dsColumn.getName(), dsColumn.getIndex());
                    columnExists = true;
                    if (ColumnTypeType.DATE.equals(dsColumn.getType())) {
                        // Keyed by the unconverted VTI name, which is what getDate passes via
                        // VTIColumns.
                        dsColumnDateFormatMap.put(column, dsColumn.getFormat());
                    }
                    break;
                }
            }

            if (!columnExists) {
                // The error names the Derby-converted VTI name, not the data source spelling.
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_MISMATCH_ERROR, vtiDerbyColumnName, this.dataSource.getName());
            }
        }
    }

    /**
     * Rejects indexes outside the current record, copies the cell's null flag into wasNull, and
     * casts the value to String, so readers must store text.
     */
    public String getString(int derbyColumnIndex) throws DataSourceException {
        validateIndex(derbyColumnIndex);
        Cell cell = record[derbyColumnIndex];
        this.wasNull = cell.wasNull();
        return cell.wasNull() ? null : (String) cell.getValue();
    }

    public int getInt(int derbyColumnIndex) throws DataSourceException {
        validateIndex(derbyColumnIndex);
        Cell cell = record[derbyColumnIndex];
        this.wasNull = cell.wasNull();
        // The cell text is parsed by Integer.valueOf, e.g. "42" gives 42; non-numeric text throws
        // an unchecked NumberFormatException that is not wrapped.
        return cell.wasNull() ? 0 : Integer.valueOf((String) cell.getValue());
    }

    public long getLong(int derbyColumnIndex) throws DataSourceException {
        validateIndex(derbyColumnIndex);
        Cell cell = record[derbyColumnIndex];
        this.wasNull = cell.wasNull();
        // Parses like getInt but into a long, so values beyond the int range such as "3000000000"
        // are accepted.
        return cell.wasNull() ? 0L : Long.valueOf((String) cell.getValue());
    }

    public double getDouble(int derbyColumnIndex) throws DataSourceException {
        validateIndex(derbyColumnIndex);
        Cell cell = record[derbyColumnIndex];
        this.wasNull = cell.wasNull();

        double returnVal = 0.0;

        if (!cell.wasNull()) {
            try {
                returnVal = Double.valueOf((String) cell.getValue());
            } catch (NumberFormatException numberFormatException) {
                // Unparsable text such as "abc" yields 0.0 with wasNull set true instead of an
                // exception, so callers must check wasNull.
                this.wasNull = true;
            }
        }

        return returnVal;
    }

    public boolean wasNull() {
        return this.wasNull;
    }

    /**
     * Looks up the column's format by its VTI name, returns null for an empty cell, and otherwise
     * parses the text with SimpleDateFormat and converts it to java.sql.Date through its
     * millisecond value.
     */
    public Date getDate(int col) throws DataSourceException
    {
        Cell cell = record[col];
        wasNull = cell.wasNull();
        try
        {
            validateIndex(col);
            String dateFormat = dsColumnDateFormatMap.get(VTIColumns[col]);
            if(StringUtils.isEmpty(dateFormat))
            {
                // A column that was not DATE in the data source, or has no format, has no map
                // entry and ends here.
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_DATEFORMAT_ERROR , new Object[] {Integer.toString(col), dataSource.getName()});
            }
            String cellValue = (String)cell.getValue();
            if(StringUtils.isEmpty(cellValue)) {
                return null;
            }
            java.util.Date date = new SimpleDateFormat(dateFormat).parse(cellValue);
            return new Date(date.getTime());
        }catch(Exception e)
        {
            // Every failure, including the format error above and parse errors, is rewrapped using
            // its message.
            throw wrap(e);
        }
    }

    /**
     * Accepts a String of epoch milliseconds, a Long or a Timestamp; e.g. "0" gives the epoch
     * instant, and any other value type yields null.
     */
    public Timestamp getTimestamp(int derbyColumnIndex) throws DataSourceException {

        Cell cell = record[derbyColumnIndex];
        this.wasNull = cell.wasNull();

        try {
            validateIndex(derbyColumnIndex);

            Timestamp timestampValue = null;
            if (cell.getValue() instanceof String) {
                timestampValue = new Timestamp(Long.valueOf((String) cell.getValue()));
            } else if (cell.getValue() instanceof Long) {
                timestampValue = new Timestamp((Long) cell.getValue());
            } else if (cell.getValue() instanceof Timestamp) {
                timestampValue = (Timestamp) cell.getValue();
            }

            return timestampValue;
        } catch (Exception e) {
            throw wrap(e);
        }
    }

    protected DataSourceException wrap(String message, Throwable e) {
        return new DataSourceException(message, e);
    }

    protected DataSourceException wrap(Throwable e) {
        return new DataSourceException(e.getMessage(), e);
    }

    protected void validateIndex(int index) throws DataSourceException {
        // Valid indexes run from 0 to record.length - 1.
        if (index < 0 || index >= record.length) {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_INDEX, Integer.toString(index), this.dataSource.getName());
        }
    }

    public void close() throws DataSourceException {
        closeReader();
    }

}
