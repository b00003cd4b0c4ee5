/*
 * Runs an MDX query against an Essbase cube and serves the resulting grid row by row to Derby VTI
 * columns. The constructor calls initialize, which signs on, opens a cube view, performs the query
 * and builds the column layout: one column per row-axis dimension, then one per column-axis tuple.
 * While building that layout, getColumnLayout records where each VTI column sits, and readRecord
 * uses those positions to pull either a row member name or a data cell for the current row. next
 * advances currentRow until the row axis is exhausted, the getters read the returned record, and
 * close closes the cube view and signs off.
 */
package oracle.essbase.ds.resultset;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.session.IEssbase;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.essbase.ds.connection.EssbaseConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.EssbaseDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.helper.EssbaseDataSourceHelper;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;

import org.apache.commons.lang.StringUtils;

public class MDXResultSet implements DSResultSet {

    private EssbaseDataSourceType   dataSource;
    private EssbaseConnectionType   connection;
    /**
     * Layout names from getColumnLayout, row-dimension columns first; getColumns turns them into
     * STRING column types.
     */
    private List<String>            columns;
    private IEssbase                essbase;
    private IEssCubeView            cubeView;
    /**
     * Zero-based index of the next row-axis tuple to read; readRecord advances it.
     */
    private int                     currentRow;
    private IEssMdDataSet           mddata;
    private IEssMdAxis              columnAxis;
    private IEssMdAxis              rowAxis;
    /**
     * Values of the current row in VTI column order, set by next.
     */
    private Object[]                record;
    private boolean                 wasNull;
    private String[]                vtiColumns;
    /**
     * For each VTI column, its position in columns; stays null when vtiColumns is null.
     */
    private int[]                   columnIndexes;

    /**
     * Prefix for generated names that replace duplicates, numbered COLUMN0, COLUMN1 and so on.
     */
    private static final String     DUPLICATE_COLUMN_PREFIX = "COLUMN";

    /**
     * The constructor runs initialize, so a constructed instance has already executed the query;
     * on failure resources are closed and the error is thrown from here.
     */
    public MDXResultSet(EssbaseDataSourceType dataSource, EssbaseConnectionType connection, String[] vtiColumns) throws DataSourceException {
        this.dataSource = dataSource;
        this.connection = connection;
        this.vtiColumns = vtiColumns;
        initialize();
    }

    public void initialize() throws DataSourceException {
        try {
            if (connection == null) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_GET_ERROR, this.dataSource.getName());
            }

            // An empty MDX query is rejected before any sign-on.
            if (StringUtils.isEmpty(dataSource.getMdxQuery())) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_QUERY);
            }
            essbase = IEssbase.Home.create("12.2.1.1");
            // With a URL the session signs on through the path from toJAPIPath and opens the view
            // on that URL; otherwise it signs on as "Embedded" and addresses the server as
            // host:port. The view takes the data source name, or a fixed name when that is null.
            if (!StringUtils.isEmpty(connection.getUrl())) {
                cubeView = essbase
                        .signOn(connection.getUser(), connection.getPassword(), false, null,
                                EssbaseDataSourceHelper.toJAPIPath(connection.getUrl()))
                        .openCubeView((dataSource.getName() == null) ? "preview" : dataSource.getName(), connection.getUrl(),
                                dataSource.getApplication(), dataSource.getCube());
            } else {
                cubeView = essbase
                        .signOn(connection.getUser(), connection.getPassword(), false, null, "Embedded")
                        .openCubeView((dataSource.getName() == null) ? "preview" : dataSource.getName(),
                                connection.getHost() + ":" + connection.getPort(), dataSource.getApplication(), dataSource.getCube());
            }

            performMdxQuery(cubeView);
        } catch (Exception e) {
            // close skips cubeView or essbase when not yet set, so a partial initialize is still
            // released before rethrowing.
            close();
            throw wrap("Error in initialization. ", e);
        }
    }

    private void performMdxQuery(IEssCubeView cubeView) throws Exception {
        boolean useAccessBasedResults = false;
        String mdxQuery = dataSource.getMdxQuery();

        IEssOpMdxQuery mdxQueryOperation = cubeView.createIEssOpMdxQuery();
        // Runs with access-based results off and identifies members by name.
        mdxQueryOperation.setQuery(useAccessBasedResults, true, mdxQuery, false, IEssOpMdxQuery.EEssMemberIdentifierType.NAME);
        cubeView.performOperation(mdxQueryOperation);
        mddata = cubeView.getMdDataSet();

        int index = 0;
        IEssMdAxis[] axes = mddata.getAllAxes();
        // A leading slicer axis is skipped, so axes [slicer, columns, rows] gives columnAxis
        // axes[1] and rowAxis axes[2]; without a slicer they are axes[0] and axes[1].
        if (axes[index].isSlicerAxis())
            index++;

        columnAxis = axes[index++];
        if (index < axes.length)
            rowAxis = axes[index++];

        // Both axes must exist and hold at least one tuple, since the layout needs dimensions on
        // each.
        if (columnAxis == null || columnAxis.getTupleCount() == 0 || rowAxis == null || rowAxis.getTupleCount() == 0)
            throw new DataSourceException("There should be at least one dimension on rows and one dimension on columns");
        columns = getColumnLayout();
    }

    /**
     * Builds the layout names, e.g. row dimensions Year and Market with column tuples (Sales,
     * Actual) and (Sales, Budget) give Year, Market, Sales_Actual, Sales_Budget after Derby name
     * conversion, and fills columnIndexes along the way.
     */
    private List<String> getColumnLayout() throws EssException, DataSourceException {
        int duplicateColumnIndex = 0;
        List<String> columnNames = new ArrayList<String>();
        int columnCount = columnAxis.getTupleCount();

        // determine column indexes from VTI columnnames
        if (this.vtiColumns != null) {
            // columnIndexes has one slot per VTI column, which receives the layout position of
            // the column of that name; -1 until it is found.
            this.columnIndexes = new int[this.vtiColumns.length];
            Arrays.fill(this.columnIndexes, -1);
        }

        // Row column names come from the dimensions of the first row tuple only.
        IEssMdMember[] rowMembers = rowAxis.getAllTupleMembers(0);
        for (int currentMemberIndex = 0; currentMemberIndex < rowMembers.length; currentMemberIndex++) {
            String columnMember = DerbyReservedWordsHelper.getValidDerbyName(rowMembers[currentMemberIndex].getDimension().getName());

            // rename duplicates with a generated column name
            if (columnNames.contains(columnMember)) {
                // The counter is shared by row and column names, so the first duplicate anywhere
                // becomes COLUMN0 and the next COLUMN1.
                columnMember = DUPLICATE_COLUMN_PREFIX + duplicateColumnIndex++;
            }

            // The VTI lookup uses the name after duplicate renaming. In derby column names are
            // not case sensitive if they are unique so we should do compares accordingly
            int vtiIndex = this.vtiColumns != null ? indexOfVTI(columnMember) : -1;
            if (vtiIndex >= 0) {
                // The size before the add is the position this name is about to take; if two
                // layout names match one VTI column, the later position wins.
                this.columnIndexes[vtiIndex] = columnNames.size();
            }

            columnNames.add(columnMember);
        }

        for (int currentColumn = 0; currentColumn < columnCount; currentColumn++) {
            IEssMdMember[] columnTupleMembers = columnAxis.getAllTupleMembers(currentColumn);
            StringBuilder memberNames = new StringBuilder();
            // All members but the last get a trailing underscore, joining the tuple's member names
            // with "_".
            for (int index = 0; index < columnTupleMembers.length - 1; index++) {
                String memberName = columnTupleMembers[index].getName();
                memberNames.append(memberName + "_");
            }

            String memberName = columnTupleMembers[columnTupleMembers.length - 1].getName();

            memberNames.append(memberName);

            String columnMember = DerbyReservedWordsHelper.getValidDerbyName(memberNames.toString());

            // rename duplicates with a generated column name
            if (columnNames.contains(columnMember)) {
                columnMember = DUPLICATE_COLUMN_PREFIX + duplicateColumnIndex++;
            }

            // Uses the same case-insensitive VTI lookup as the row columns, again after duplicate
            // renaming.
            int vtiIndex = this.vtiColumns != null ? indexOfVTI(columnMember) : -1;
            if (vtiIndex >= 0) {
                this.columnIndexes[vtiIndex] = columnNames.size();
            }

            columnNames.add(columnMember);
        }

        // Any VTI column still at -1 has no layout match and fails naming it; the check is skipped
        // when columnIndexes is null.
        for (int vtiIndex = 0; this.columnIndexes != null && vtiIndex < this.columnIndexes.length; vtiIndex++) {
            if (this.columnIndexes[vtiIndex] < 0) {
                throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_MISMATCH_ERROR, this.vtiColumns[vtiIndex], this.dataSource.getName());
            }
        }
        return columnNames;

    }

    // returns index of derbyname in vtiColumns array. -1 if not found
    private int indexOfVTI(String derbyColumnName) {
        // Converts each VTI name with the Derby helper before a case-insensitive compare and
        // returns the first match.
        if (this.vtiColumns == null) {
            return -1;
        }

        int index = 0;
        for (String vtiColumnName : vtiColumns) {
            if (derbyColumnName.equalsIgnoreCase(DerbyReservedWordsHelper.getValidDerbyName(vtiColumnName))) {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * This method should output primitive java type supported by VTI
     * 
     * @throws EssException
     */
    private Object[] readRecord() throws EssException {
        int columnCount = columnAxis.getTupleCount();
        int rowCount = rowAxis.getTupleCount();
        if (currentRow > rowCount) {
            throw new EssException("Row index is greater than number of rows");
        }

        int recordIndex = 0;
        IEssMdMember[] rowMembers = rowAxis.getAllTupleMembers(currentRow);
        // Sized by VTI column count, so recordIndex always equals vtiIndex and values land in VTI
        // order.
        Object[] recordToReturn = new Object[columnIndexes.length];
        for (int vtiIndex = 0; vtiIndex < columnIndexes.length; vtiIndex++) {
            int currentIndex = columnIndexes[vtiIndex];

            // Positions below the row member count are row-dimension columns; the rest index data
            // cells.
            if (columnIndexes[vtiIndex] < rowMembers.length) {
                // row columns
                recordToReturn[recordIndex++] = rowMembers[currentIndex].getName();
            } else {
                // measures columns
                int cellIndex = columnCount * currentRow + (currentIndex - rowMembers.length);
                recordToReturn[recordIndex++] = getCell(mddata, cellIndex);
            }

        }

        currentRow++;
        return recordToReturn;
    }

    private static Object getCell(IEssMdDataSet data, int index) throws EssException {
        // Missing and no-access cells become marker strings; otherwise the formatted value is used
        // when non-empty, else the raw cell value.
        if (data.isMissingCell(index)) {
            return "#Missing";
        } else if (data.isNoAccessCell(index)) {
            return "#NoAccess";
        } else {
            String formattedValue = data.getFormattedValue(index);
            if (formattedValue != null && formattedValue.length() > 0) {
                return formattedValue;
            } else {
                return data.getCellValue(index);
            }
        }
    }

    protected DataSourceException wrap(String message, Throwable e) {
        return new DataSourceException(message, e);
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getString(int)
     */
    @Override
    public String getString(int column) throws DataSourceException {
        // A null value sets wasNull true, while a non-null value leaves wasNull unchanged.
        Object value = record[column];
        if (value == null) {
            this.wasNull = true;
            return null;
        }

        return String.valueOf(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getInt(int)
     */
    @Override
    public int getInt(int column) throws DataSourceException {
        Object value = record[column];
        if (value == null) {
            this.wasNull = true;
            return 0;
        }
        // Parses the value's string form; text such as "12.5" or a marker string throws
        // NumberFormatException.
        return Integer.valueOf(String.valueOf(value));
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getLong(int)
     */
    @Override
    public long getLong(int column) throws DataSourceException {
        Object value = record[column];
        if (value == null) {
            this.wasNull = true;
            return 0L;
        }
        // Same parsing as getInt but into a long, so non-integral text throws
        // NumberFormatException.
        return Long.valueOf(String.valueOf(value));
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getDouble(int)
     */
    @Override
    public double getDouble(int column) throws DataSourceException {
        Object value = record[column];
        if (value == null) {
            this.wasNull = true;
            return 0.0;
        }

        // Marker strings such as "#Missing" are not numeric, so Double.valueOf throws
        // NumberFormatException for them.
        return Double.valueOf(String.valueOf(value));
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getDate(int)
     */
    @Override
    public Date getDate(int index) throws DataSourceException {
        // Dates are not served from MDX results; every call throws.
        throw new DataSourceException("This data type is not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#getTimestamp(int)
     */
    @Override
    public Timestamp getTimestamp(int index) throws DataSourceException {
        // Timestamps are not served either; every call throws.
        throw new DataSourceException("This data type is not supported");
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#next()
     */
    @Override
    public boolean next() throws DataSourceException {
        try {
            // Returns false once currentRow reaches the row tuple count; each true return has
            // loaded the next row into record.
            if (currentRow >= rowAxis.getTupleCount()) {
                return false;
            } else {
                record = this.readRecord();
                return true;
            }
        } catch (EssException e) {
            // EssException from reading a row is rewrapped with its own message.
            throw wrap(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#close()
     */
    @Override
    public void close() throws DataSourceException {
        try {
            // The cube view is closed before the session signs off; either is missing when
            // initialize failed before reaching it.
            if (this.cubeView != null)
                this.cubeView.close();
            if (this.essbase != null)
                this.essbase.signOff();
        } catch (EssException e) {
            wrap(e.getMessage(), e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see oracle.essbase.ds.resultset.DSResultSet#wasNull()
     */
    @Override
    public boolean wasNull() throws DataSourceException {
        return wasNull;
    }

    /**
     * Produces one STRING ColumnType per layout name with 1-based indexes, e.g. Year gets 1 and
     * Market 2; columns is set only after initialize succeeds.
     */
    public List<ColumnType> getColumns() {

        List<ColumnType> columnTypeList = new ArrayList<ColumnType>();

        int index = 1;
        ColumnType columnType = null;
        for (String column : columns) {
            columnType = new ColumnType();
            columnType.setName(column);
            columnType.setType(ColumnTypeType.STRING);
            columnType.setIndex(index++);
            columnTypeList.add(columnType);
        }

        return columnTypeList;
    }

}
