/*
 * Reads the rows of a named datasource through SQL and serves them through the same row interface
 * as the file readers. The constructor takes the datasource name and optional filters from the
 * path's base name, builds a SELECT from the datasource's column list, runs it on a connection
 * from DerbyConnectionManager, and builds a header row from the result columns. getNextRow returns
 * that header first and then one row per result record, peekNextRow holds one row ahead, and
 * finish closes the result set, statement and connection. The static methods pass straight through
 * to the data source managers.
 */
package oracle.essbase.excel.reader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.DSColumn;
import oracle.essbase.ds.Results;
import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.manager.DataSourceConnectionManager;
import oracle.essbase.ds.manager.DataSourceManager;
import oracle.essbase.ds.manager.DerbyConnectionManager;
import oracle.essbase.ds.resultset.QueryParamsInfo;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.excel.analysis.SaxExcelAnalysis;
import oracle.essbase.excel.analysis.SaxExcelStatistics;
import oracle.essbase.platform.util.CommonLogger;
import oracle.essbase.platform.util.ExceptionUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;

public class EssbaseSourceReader implements ExcelReaderInterface {

    public EssbaseSourceReader(){
        
    }
    
    CommonLogger LOGGER = CommonLogger.createLogger(EssbaseSourceReader.class);

    
    private Connection conn     = null;
    private Results result      = new Results();
    private ResultSet rs        = null;
    private Statement stm       = null;
    
    /**
     * Column count from the result metadata; generateRow reads this many values per record.
     */
    private int colCount;
    private List<DSColumn> columns;
    /**
     * Counts getNextRow calls that get past the peek check; 1 means the header row, so data
     * records are numbered from 2.
     */
    private int currentRowNum= 0;
    private ExcelReaderRow peekedRow  = null;
    /**
     * Header built from the query's column names and numbered 0, with cells at columns 1 to
     * colCount; getNextRow returns it as the first row.
     */
    private ExcelReaderRow headerRow;
    private SaxExcelStatistics saxExcelStatistics;
    private SaxExcelAnalysis saxExcelAnalysis;
  
    public EssbaseSourceReader(String path) throws DataSourceException{
        // With a null or empty path nothing is queried and every field stays unset.
        if(path == null || path.isEmpty()){
            return;
        }
        conn                         = null;
        rs                           = null;
        stm                          = null;
        
        // path parts: datasource name; modified-from; modified-to; users
        String[] splitPath           = getPathParts(path);
        // "/d/orders;A;B;u1,u2.essbasesource" gives name orders, lower bound A, upper bound B and
        // users u1 and u2; split drops trailing empty parts, so "orders;A;;" yields only two
        // parts.
        String modifiedTimeFrom         = null;
        String modifiedTimeTo           = null;
        List<String> usersList       = null;
        
        // Each part given is read; an empty one applies no filter.
        if(splitPath.length > 1) {
            modifiedTimeFrom         = getModifiedTime(splitPath[1]);
        }
        if(splitPath.length > 2) {
            modifiedTimeTo           = getModifiedTime(splitPath[2]);
        }
        if(splitPath.length > 3) {
            usersList                = getModifiedBy(splitPath[3]);
        }
    
        // The query is built before any connection is opened, so a failure in the column lookup
        // propagates with conn, stm and rs still null.
        String query                 = generateQuery(splitPath[0], modifiedTimeFrom, modifiedTimeTo, usersList);
        
        try {
            // Any exception from here on is rethrown through ExceptionUtil.logAndThrow as a
            // DataSourceException with DATASOURCE_QUERY_ERROR; the analysis and statistics objects
            // are created only after the query and header succeed.
            conn = DerbyConnectionManager.get();
            stm = conn.createStatement();
            rs = stm.executeQuery(query.trim());
            ResultSetMetaData meta = rs.getMetaData();
            colCount = meta.getColumnCount();
            
            ArrayList<ExcelReaderCell> headerCells = new ArrayList<ExcelReaderCell>();
            
            for (int i = 1; i <= colCount; i++) {
                
                String columnName = meta.getColumnName(i);
                // JDBC columns are 1-based, so header cells carry numbers 1 to colCount, matching
                // the cells from generateRow.
                ExcelReaderCell hc = new ExcelReaderCell(null, columnName, i, false);
                headerCells.add(hc);
            }
            headerRow = new ExcelReaderRow(headerCells, 0);
			
        	saxExcelAnalysis = new SaxExcelAnalysis(true);
        	saxExcelStatistics = new SaxExcelStatistics();
            
            
        }catch(Exception e){
            ExceptionUtil.logAndThrow(new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_QUERY_ERROR));
        }
    }
    
    
    
    private List<String> getModifiedBy(String str) {
        // Splits on commas without trimming, so "u1, u2" gives "u1" and " u2" with the space kept.
        return new ArrayList<String>(Arrays.asList(str.split(",")));
    }
    private String getModifiedTime(String str) {
       return str;
    }
    private String generateQuery(String datasourceName, String modifiedTimeFrom, String modifiedTimeTo, List<String> usersList) throws DataSourceException {
        // The datasource needs at least one column, since index 0 is read before the loop; each
        // column is selected by name and labelled by its alias, or by its name when the alias is
        // empty.
        List<ColumnType> datasourceCols = DataSourceManager.get(null, datasourceName).getColumns().getColumn();
        StringBuilder bld = new StringBuilder();
        
        bld.append("Select ");
        
        String colName = null;
        bld.append(datasourceCols.get(0).getName());
        colName = !StringUtils.isEmpty(datasourceCols.get(0).getAlias()) ? datasourceCols.get(0).getAlias() : datasourceCols.get(0).getName();
        // A label already wrapped in double quotes is used as is; otherwise it is quoted, so CUST
        // with alias Customer becomes CUST as "Customer".
        if (colName.startsWith("\"") && colName.endsWith("\"")){
            bld.append(" as " + colName + " ");
        }else{
            bld.append(" as \"" + colName + "\" ");
        }
        for(int i = 1; i < datasourceCols.size() ; i++ ) {
            ColumnType col = datasourceCols.get(i);
            bld.append(", " + col.getName());
            colName = !StringUtils.isEmpty(col.getAlias()) ? col.getAlias() : col.getName();
            if (colName.startsWith("\"") && colName.endsWith("\"")){
                bld.append(" as " + colName + " ");
            }else{
                bld.append(" as \"" + colName + "\" ");
            }
        }
        
        bld.append(" from " + datasourceName);
        
        boolean filterFlag = false;
        
        // Bounds are strict and single quotes are doubled; with only the upper bound the clause
        // starts with where, and with both it reads where SYS_TIMESTAMP > 'A' and SYS_TIMESTAMP <
        // 'B'.
        if(modifiedTimeFrom != null && !modifiedTimeFrom.isEmpty() ) {
            bld.append(" where SYS_TIMESTAMP > '" + modifiedTimeFrom.replace("'", "''") + "'");
            filterFlag = true;
        }
        
        if(modifiedTimeTo != null && !modifiedTimeTo.isEmpty()) {
            if(filterFlag) {
                bld.append(" and SYS_TIMESTAMP < '" + modifiedTimeTo.replace("'", "''") + "'");
            }else {
                bld.append(" where SYS_TIMESTAMP < '" + modifiedTimeTo.replace("'", "''") + "'");
            }
            filterFlag = true;
        }
        
        // The user filter joins with and when a time bound was added, otherwise it starts the
        // where clause.
        if(usersList != null && !usersList.isEmpty()) {
            bld.append((filterFlag ? " and" : " where") + " SYS_USER IN (" + getCommaSeparatedUsers(usersList) + ")");
        }
        return bld.toString();
    }
    private String getCommaSeparatedUsers(List<String> usersList) {
        StringBuilder sb = new StringBuilder();
        boolean firstFlag = true;
        // Each user is quoted with its single quotes doubled: u1 and a'b give 'u1','a''b'.
        for(String user:usersList) {
            if(!firstFlag) {
                sb.append(",");
            }           
            sb.append("'" +user.replace("'", "''")+ "'");
            firstFlag = false;
        }
        return sb.toString();
    }
    
    private String[] getPathParts(String path) {
        
        if(path == null || path.isEmpty()) {
            return null;
        }
        
        String fileBaseName      = "";
        // A forward slash is tried first, and a backslash only when there is none; with neither,
        // the base name starts at index 0.
        int startIndex  = path.lastIndexOf("/");
        if(startIndex == -1) {
            startIndex  = path.lastIndexOf("\\");
        }
        // The path must contain .essbasesource, or indexOf gives -1 and substring throws; the name
        // ends at the first occurrence.
        fileBaseName             = path.substring(startIndex+1, path.indexOf(".essbasesource"));
        return fileBaseName.split(";");
        
    }
    
    
    
    /**
     * These static methods delegate unchanged to DataSourceConnectionManager and
     * DataSourceManager.
     */
    public static void testConnection(ConnectionType cTypes) throws DataSourceException {
    	DataSourceConnectionManager.testConnection(cTypes);
        
    }
    public static List<ColumnType> getSourceColumns(ConnectionType connection, Map<String, Object> additionalDriverConfigParams) throws DataSourceException {
       return DataSourceManager.getSourceColumns(connection, additionalDriverConfigParams);
    }
    public static List<QueryParamsInfo> getQueryParamsInfo(String query) {
        return DataSourceManager.getQueryParamsInfo(query);
    }

    public static DatasourceTypes getDatasourceTypeFromConnection(ConnectionType connection) throws DataSourceException {
        return DataSourceManager.getDatasourceTypeFromConnection(connection);
    }

    public static DataSourceType copyDatasource(DataSourceType datasource) {
        return DataSourceManager.copyDatasource(datasource);
    }

    public static void validateAvailableDatasourceFields(DataSourceType dst) throws DataSourceException {
        DataSourceManager.validateAvailableDatasourceFields(dst);
    }

    public static void validateColumns(List<ColumnType> list) throws DataSourceException {
        DataSourceManager.validateColumns(list);
    }
    
	public int getNumMergedRegions() { return 0;}
    public String getSheetName(){
        return null;
    }
    

    public ExcelReaderRow getNextRow() {
        if (peekedRow != null) {
            ExcelReaderRow peekedRowCopy = peekedRow;
            peekedRow = null;         // reset after use
            return peekedRowCopy;
        }
        // Counted before the record is read, so it also grows on calls past the end of data.
        ++currentRowNum;
        if (currentRowNum == 1) {
            return headerRow;
        }
        try {
            // False from next() means no more records; a SQLException here or in generateRow is
            // printed and returns null, the same value as the end of data.
            if(!rs.next()){
                return null;
            }
	} catch (SQLException e) {
            e.printStackTrace();
            return null;
	}
        try {
            return generateRow(currentRowNum);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private ExcelReaderRow generateRow(int currentRowNum) throws SQLException {
        ArrayList<ExcelReaderCell> rowCells = new ArrayList<ExcelReaderCell>();
        for (int i = 0; i < colCount; i++) {
            // Values are read as strings; an SQL NULL gives a null cell value.
            String columnValue = rs.getString(i+1);
            ExcelReaderCell cell = new ExcelReaderCell(columnValue, (i+1), false);
            rowCells.add(cell);
        }
        return new ExcelReaderRow(rowCells, currentRowNum);
    }

    @Override
    public ArrayList<CellRangeAddress> getMergedRegions() {
        return null;
    }

    @Override
	public void setDebug(boolean debug) {
		
	}
	public boolean getNextSheet() {
		return false;
	}
	public int getNumberOfRowsInCurrentSheet() {
		return 0;
	}
	public int getLastRowNumber() {
		// Includes the header call, so after the header and three records this is 4.
		return currentRowNum;
	}
	@Override
	public void setReadMetadataOnly(boolean readMetadataOnly) {
		
	}
	@Override
	public int[] getRowCellCountStatistics(){
		return null;
	}


	@Override
	public int[] getRowCellFirstStatistics(){
		return null;
	}

	@Override
	public int[] getRowCellLastStatistics(){
		return null;
	}

	@Override
	public void finish() throws Exception {
	       try
	        {
	            // rs and stm share one try, so if closing rs throws, stm.close is skipped; the
	            // connection is closed in its own try either way.
	            if (rs != null)
	            {
	                rs.close();
	            }
	            if (stm != null)
	            {
	                stm.close();
	            }
	        } catch (SQLException e)
	        {
	            LOGGER.error(e);
	        }
	        try
	        {
	            DerbyConnectionManager.close(conn);
	        } catch (SQLException e1)
	        {
	            LOGGER.error(e1);
	        }
	        rs = null;		
	}

	@Override
	public String getSheetRange() {
		return null;
	}

	@Override
	public ArrayList<String> getSheetNames() {
		return new ArrayList<String>();
	}

	@Override
	public ArrayList<Boolean> getSheetHiddenStatuses() {
		return null;
	}

	@Override
	public ExcelReaderRow peekNextRow() {
        // Fetches once and keeps the row until getNextRow takes it; a null at the end is not kept.
        if (peekedRow == null) {
            peekedRow = getNextRow();
        }
        return peekedRow;
	}
	@Override
	public int[] getStyleStatistics() {
		return null;
	}

	@Override
	public SaxExcelStatistics getStatistics() {
		return saxExcelStatistics;
	}
	@Override
	public SaxExcelAnalysis getSaxExcelAnalysis() {
		return saxExcelAnalysis;
	}
	@Override
	public ExcelReaderRow getHeaderRow() {
		if ( saxExcelAnalysis != null) {
			return saxExcelAnalysis.getHeaderRow();
		} else {
			return null;
		}
	}

	@Override
	public int getLastValidRowNumber() {
		if ( saxExcelAnalysis != null) {
			return saxExcelAnalysis.getLastValidRowNumber();
		} else {
			return -1;
		}
	}
	@Override
	public int[] getWidthMergeCount() {
		return null;
	}


}
