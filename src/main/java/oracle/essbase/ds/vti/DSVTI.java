/*
 * Acts as the Java side of the Derby table functions created for data sources: Derby supplies the
 * context and the requested columns, then calls next, the typed getters for each row, and finally
 * close. On the first next call the table and schema names from the VTIContext select a data
 * source, whose class decides which DSResultSet reads the rows; the getters and wasNull then
 * delegate to that reader. Data source and connection come from the ConnectionInfo given at
 * construction when present, otherwise from DataSourceManager and DataSourceConnectionManager.
 */
package oracle.essbase.ds.vti;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.EssbaseConnectionType;
import oracle.essbase.ds.datasource.BIDataSourceType;
import oracle.essbase.ds.datasource.DBDataSourceType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;
import oracle.essbase.ds.datasource.EssbaseDataSourceType;
import oracle.essbase.ds.datasource.ExcelFileDataSourceType;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.manager.DataSourceConnectionManager;
import oracle.essbase.ds.manager.DataSourceManager;
import oracle.essbase.ds.resultset.DBResultSet;
import oracle.essbase.ds.resultset.DSResultSet;
import oracle.essbase.ds.resultset.DelimitedFileResultSet;
import oracle.essbase.ds.resultset.ExcelResultSet;
import oracle.essbase.ds.resultset.MDXResultSet;
import oracle.essbase.ds.resultset.TemplateResultSet;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.lang.StringUtils;
import org.apache.derby.vti.AwareVTI;
import org.apache.derby.vti.RestrictedVTI;
import org.apache.derby.vti.Restriction;
import org.apache.derby.vti.VTIContext;
import org.apache.derby.vti.VTITemplate;

/**
 * 
 * Derby driver VTI 
 * This class is a helper to retrieve the correct object depending on the type of result set
 *
 */

public class DSVTI extends VTITemplate implements AwareVTI,RestrictedVTI{
	
	CommonLogger LOGGER = CommonLogger.createLogger(DSVTI.class);
		
	private DataSourceType dataSource;
	/**
	 * Set by getConnection, which runs only for database, BI and Essbase sources.
	 */
	public ConnectionType conn;
	/**
	 * Column names Derby asked for in initScan, passed unchanged to each reader.
	 */
	private String[] columns;
	private String dsTableName;
	private VTIContext vtiContext;
	private DSResultSet resultSet;
	
	private ConnectionInfo params  = null;
		
	/**
	 * SQL text of the restriction Derby pushed down, or null; only DBResultSet receives it.
	 */
	private String restriction = null;
	
	/**
	 * Both constructors are private, leaving the static factories below as the only way to create
	 * an instance.
	 */
	private DSVTI(){		
	}
	
	private DSVTI(ConnectionInfo params){
		this.params  = params;
	}
		
	public static DSVTI getInstanceWithParams(ConnectionInfo params) {			
		return new DSVTI(params);
	}	
	public static DSVTI getInstance() {		
		return new DSVTI();
	}
	
	/* (non-Javadoc)
	 * @see org.apache.derby.vti.AwareVTI#getContext()
	 */
	

    public VTIContext	getContext()
    {
        return vtiContext;
    }


	/* (non-Javadoc)
	 * @see org.apache.derby.vti.AwareVTI#setContext(org.apache.derby.vti.VTIContext)
	 */
	
    public void	setContext( VTIContext context )
    {
        this.vtiContext = context;
    }

	/* (non-Javadoc)
	 * @see org.apache.derby.vti.RestrictedVTI#initScan(java.lang.String[], org.apache.derby.vti.Restriction)
	 */
    public void initScan( String[] columnNames, Restriction restriction ){
    	// initScan runs before the first next, so columns and restriction are in place when
    	// loadResultSet builds the reader.
    	this.columns = columnNames;    	
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("DATASOURCE_COLUMNS");	
			for(String c: columnNames){
				LOGGER.debug(c+" ");
			}			
		}
		if(restriction!=null){
			this.restriction = restriction.toSQL();
			LOGGER.debug("DATASOURCE_COLUMNS_PREDICATE" + restriction.toSQL());
		}
		
    }
    
    /**
     * Resolves the data source, then picks the reader by its class; database and BI sources share
     * DBResultSet and, like Essbase, need a connection first, while template, Excel and
     * delimited-file readers take the schema name instead. Any failure, an unsupported type
     * included, is logged and rethrown as SQLException with the cause kept.
     */
    private void loadResultSet(String schemaName) throws SQLException {
        try{           
        	getDatasource(schemaName,dsTableName);
        	if(dataSource instanceof TemplateDataSourceType){  
        		resultSet = new TemplateResultSet(schemaName,dataSource,columns);        		
        	} else if(dataSource instanceof ExcelFileDataSourceType){
        		resultSet = new ExcelResultSet(schemaName, dataSource, columns);
        	} 
        	else if(dataSource instanceof DBDataSourceType || dataSource instanceof BIDataSourceType){  
        		getConnection(schemaName);      	
        		resultSet = new DBResultSet(dataSource, conn, columns, restriction);
        	} else if(dataSource instanceof DelimitedFileDataSourceType){
        		resultSet = new DelimitedFileResultSet(schemaName,dataSource, columns);
        	} else if(dataSource instanceof EssbaseDataSourceType){
        		getConnection(schemaName);        	
        		resultSet = new MDXResultSet((EssbaseDataSourceType)dataSource, (EssbaseConnectionType)conn, columns);
        	} else {
        		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_TYPE_NOT_SUPPORTED);
        	}	
        } catch (Exception e) {
        	LOGGER.error(e);        	
        	throw new SQLException(e);
        }
    }
    
    /**
     * A connection in params wins. Otherwise the data source's connection name is used: when its
     * upper-cased form starts with the schema name and a dot, the prefix is cut and the lookup is
     * scoped to that schema, e.g. schema SALES with sales.conn1 looks up conn1 in SALES, while
     * plain conn1 is looked up with a null schema.
     */
    private void getConnection(String schemaName) throws DataSourceException {
    	if(this.params!=null && this.params.getConn()!=null){
    		conn = this.params.getConn();
    	} else {    	
			String connStr = dataSource.getConnection();
			if(connStr==null || connStr.isEmpty()){
				throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_CONN_EMPTY_NAME_ERROR);
			} else if(connStr.toUpperCase().startsWith(schemaName + ".")){
				connStr = connStr.substring(connStr.indexOf(".")+1);
			} else {
				schemaName = null;
			}    	
	    	conn = DataSourceConnectionManager.get(schemaName,connStr);
    	}
    }
    
    private void getDatasource(String schemaName, String dsTableName) throws DataSourceException {
    	if(this.params!=null && this.params.getDs()!=null){
    		dataSource = this.params.getDs();
    	} else {
		    // APP, the schema set when a data source was published without one, maps back to a
		    // null schema for the lookup; the comparison ignores case.
		    if(!schemaName.equalsIgnoreCase("APP")){
		    	dataSource = DataSourceManager.get(schemaName,dsTableName);
		    } else{
		    	dataSource = DataSourceManager.get(null,dsTableName);
		    }
    	}
    }
    
	/* (non-Javadoc)
	 * @see java.sql.ResultSet#next()
	 */
	
     //If the data source can return a row, it returns true. Once the data
     //source runs out of rows, its next() method returns false. Once next()
     //has returned false, the next() method must not be called again.
    public boolean next()	 throws SQLException {
                try{              	
                	// The table name is read from the context on each call, but the data source
                	// and reader are built only while dataSource is still null, which in practice
                	// is the first call.
                	if(vtiContext!=null){
                		dsTableName = vtiContext.vtiTable();
                	}
                	if(StringUtils.isEmpty(dsTableName)){
                		throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_TABLE_NOTEXISTS_ERROR);
                	}
                	if(dataSource==null){
                		loadResultSet(vtiContext.vtiSchema());
                	}
                	
			    	return resultSet.next();
                } 
                catch (Throwable t) {
                	LOGGER.error(t); 
                	throw new SQLException(t);
                }
    }
       
	/* (non-Javadoc)
	 * @see java.sql.ResultSet#close()
	 */
	
    public void close(	) 	 throws SQLException {
        try{
        	// Nothing to close when next never ran or loading failed before a reader was built.
        	if(resultSet!=null){
        		resultSet.close();
        	}
            
        } catch (Throwable t){                
        	LOGGER.error(t);
        	throw new SQLException(t);
        }
    }  
    
	/* (non-Javadoc)
	 * @see java.sql.ResultSet#getLong(int)
	 */
	
    public long	getLong( int idx ) 	    throws SQLException{
    	try{    		
    		// Derby passes 1-based column numbers; the reader is called with idx-1, so column 1 is
    		// read at index 0. The other getters shift the same way.
    		return resultSet.getLong(idx-1);
    	} catch (Exception e) {
    		throw wrap(e);
    	}
    }   
	
	/* (non-Javadoc)
	 * @see org.apache.derby.vti.VTITemplate#getInt(int)
	 */
			
    public int getInt(int idx)
    		throws SQLException
    {
    	try{    		
    		return resultSet.getInt(idx-1);
    	} catch (Exception e) {
    		throw wrap(e);
    	}        
    }
    
	/* (non-Javadoc)
	 * @see org.apache.derby.vti.VTITemplate#getString(int)
	 */
    
    public String getString(int idx)
    		throws SQLException
    {
    	try{    		
    		return resultSet.getString(idx-1);
    	} catch (Exception e) {
    		throw wrap(e);
    	}    
    }
	
	/* (non-Javadoc)
	 * @see org.apache.derby.vti.VTITemplate#getDouble(int)
	 */ 
    
    public double getDouble(int idx)
    		throws SQLException
    {
    	try{    		
    		return resultSet.getDouble(idx-1);
    	} catch (Exception e) {
    		throw wrap(e);
    	}    
    }
    
    public Date getDate(int idx)
    		throws SQLException
    {
    	try{
    		return resultSet.getDate(idx-1);
    	} catch (Throwable t) {
    		throw wrap(t);
    	}
    }
    
    public Timestamp getTimestamp(int idx)
    		throws SQLException
    {
    	try{    		
    		return resultSet.getTimestamp(idx-1);
    	} catch (Throwable t) {
    		throw wrap(t);
    	}
    	
    }
    
    /**
     * Logs t and returns, rather than throws, an SQLException carrying only t's message; callers
     * throw the result themselves.
     */
    private SQLException wrap(Throwable t) throws SQLException{		
    	LOGGER.error(t);
    	return new SQLException(t.getMessage());		
    }
       
    /**
     * Reports whether the last value read through a getter was SQL NULL, as tracked by the reader.
     */
    public boolean wasNull() throws SQLException {
    	try {
    		return resultSet.wasNull();
    	} catch (DataSourceException de){
    		throw wrap(de);
    	}
    }


}
