/*
 * Publishes a data source to Derby as a table function plus a view over it, and manages the
 * schemas that hold them. createDSFunctionAndView is the entry point: it drops any old view and
 * function of the same name, makes sure the schema exists and sets it (or sets APP when no schema
 * is given), then creates the function and last the view that selects from it. Each helper takes
 * its own connection from DerbyConnectionManager and closes it in finally, so calls share nothing
 * but what Derby itself stores. Schema, object and column names pass through
 * DerbyReservedWordsHelper.getValidDerbyName before being put into SQL.
 */
package oracle.essbase.ds.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.essbase.ds.constants.DataSourceConstants;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.manager.DerbyConnectionManager;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for manage virtual tables 
 */

public class DerbyTableUtil {
		
	private static CommonLogger LOGGER = CommonLogger.createLogger(DerbyTableUtil.class);
		
	/**
	 * Rejects a null data source or one with an empty name before touching Derby; the data source
	 * name becomes both the function name and the view name. The order matters: old objects are
	 * dropped first so the CREATE statements do not collide, and the view is created last because
	 * it selects from the function.
	 */
	public static void createDSFunctionAndView(String schema, DataSourceType ds) throws DataSourceException{
		if(ds==null){
			throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_NULL_OBJECT_ERROR);
		}
		if(StringUtils.isEmpty(ds.getName())){
			throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_EMPTY_NAME_ERROR); 
		}
		clearDSFunctionAndView(schema,ds.getName());
		// createSchema does nothing when the schema already exists, so repeated calls with the
		// same schema are allowed.
		if(schema!=null && !schema.isEmpty()){
			createSchema(schema);	
			setSchema(schema);			
		}
		else{	
			// With no schema, Derby's default schema APP is set and the function and view are
			// created with unqualified names.
			setSchema("APP");
		}
		createDSFunction(schema,ds,ds.getName());
		createDSView(schema,ds.getName());
		
		
		
	}
	
	/**
	 * Drops the view and then the function named tableName, qualified as schema.table when a
	 * schema is given, e.g. schema SALES and table T give DROP VIEW SALES.T and DROP FUNCTION
	 * SALES.T after name validation.
	 */
	public static void clearDSFunctionAndView(String schema, String tableName) throws DataSourceException{
		
			 
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"clearExistingDS", tableName});
		 
		Connection conn=null;
		try{
			 
		    conn=DerbyConnectionManager.get(); 
		    Statement stmt = conn.createStatement();
		    tableName = DerbyReservedWordsHelper.getValidDerbyName(tableName);
		    String qualifiedName = tableName; 
		    if(schema!=null && !schema.isEmpty()){
		    	String newSchema = DerbyReservedWordsHelper.getValidDerbyName(schema);
		    	qualifiedName = newSchema+"."+tableName;
		    }
		    
			    // Each drop has its own try so that a missing view, as on a first creation, does
			    // not stop the function from being dropped; such failures are only logged. The
			    // view goes first because it is built on the function.
			    try{
			    	stmt.executeUpdate("DROP VIEW " + qualifiedName);
				} catch(Exception ex){
					LOGGER.error(ex.getMessage());
				}
			    try{
			    	stmt.executeUpdate("DROP FUNCTION " + qualifiedName);
				} catch(Exception ex){
					LOGGER.error(ex.getMessage());
				}
		    
		}  catch(Exception e){
				// Reached only when getting the connection, creating the statement or validating a
				// name fails.
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_FUNCTION_CLEAR_ERROR,tableName);
		} finally {
		       //close any open connections
		       try {
		    	   // The connection is closed on every path; a failure to close is thrown as its
		    	   // own error and replaces any exception already leaving the try block.
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		       }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"clearExistingDS"});
		
	}
	
	/**
	 * Builds a CREATE FUNCTION statement whose RETURNS TABLE columns mirror the data source
	 * columns, with DataSourceConstants.VTICLASS as the external Java name and PARAMETER STYLE
	 * DERBY_JDBC_RESULT_SET, so Derby calls that Java method for a ResultSet whenever the function
	 * is queried.
	 */
	private static void createDSFunction(String schema, DataSourceType ds, String tableName) throws DataSourceException{
		 
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"createDSFunction", tableName});
		 
		Connection conn=null;
			
		String sql;
		try{	
			List<ColumnType> columns = ds.getColumns().getColumn();
			StringBuilder columnsDef = new StringBuilder();
			for(ColumnType column: columns){
				String columnName = DerbyReservedWordsHelper.getValidDerbyName(column.getName());
				// STRING maps to VARCHAR(32672), the largest VARCHAR length Derby allows; any
				// other unlisted type aborts with an exception before any SQL runs.
				switch (column.getType()){
					case STRING:	
						columnsDef.append(columnName).append(" ").append("VARCHAR(32672)").append(", ");
						break;
					case DOUBLE:
						columnsDef.append(columnName).append(" ").append("DOUBLE").append(", ");
						break;
					case DATE:
						columnsDef.append(columnName).append(" ").append("DATE").append(", ");
						break;
					case TIMESTAMP:
						columnsDef.append(columnName).append(" ").append("TIMESTAMP").append(", ");
						break;
					default:
						throw new DataSourceException("Column type "+ column.getType() + " is not supported");
				}
			}
			// Every entry ends in ", ", so trimming leaves one trailing comma to cut: columns A
			// STRING and B DOUBLE give "A VARCHAR(32672), B DOUBLE". An empty column list leaves
			// cols empty.
			String cols = columnsDef.toString().trim();
			if(cols.endsWith(",")){
				cols = cols.substring(0, cols.length()-1);
			}
			String schemaName=null;
			if(schema!=null && !schema.isEmpty()){
				schemaName = DerbyReservedWordsHelper.getValidDerbyName(schema);
				tableName = DerbyReservedWordsHelper.getValidDerbyName(tableName.trim());
				 // Schema-qualified statement; the else branch builds the same text without the
				 // schema prefix.
				 sql = new StringBuilder().append("CREATE FUNCTION ").append(schemaName).append(".").append(tableName).append("() ")
						.append("RETURNS TABLE (").append(cols).append(" )  LANGUAGE JAVA ").append("PARAMETER STYLE derby_jdbc_result_set ")
						.append("reads sql data ").append("EXTERNAL NAME ").append("'").append(DataSourceConstants.VTICLASS)
						.append("'").toString();
			}else{
				tableName = DerbyReservedWordsHelper.getValidDerbyName(tableName.trim());
			 	sql = new StringBuilder().append("CREATE FUNCTION ").append(tableName).append("() ")
				.append("RETURNS TABLE (").append(cols).append(" )  LANGUAGE JAVA ").append("PARAMETER STYLE derby_jdbc_result_set ")
				.append("reads sql data ").append("EXTERNAL NAME ").append("'").append(DataSourceConstants.VTICLASS)
				.append("'").toString();
			}	
			// The connection is taken only after the SQL is built, so an unsupported column type
			// never opens one.
			conn=DerbyConnectionManager.get(); 
		    Statement stmt = conn.createStatement();
		    stmt.executeUpdate(sql);
		    
		}  catch(Exception e){
				LOGGER.error(e); 
				// tableName holds the validated name when validation already ran, otherwise the
				// name as passed in.
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_FUNCTION_ERROR,tableName);
		} finally {
		       //close any open connections
		       try {
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		       }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"createDSFunction"});
		
	}
	
	/**
	 * Creates a view named like the function that selects every column the function returns;
	 * essbase_ds_view is the correlation name for the table function in the FROM clause.
	 */
	private static void createDSView(String schema, String function)  throws DataSourceException{
		
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"createDSView", function});
		 
		Connection conn=null;
			
		String sql;
		try{				
			String schemaName=null;
			if(schema!=null && !schema.isEmpty()){
				schemaName = DerbyReservedWordsHelper.getValidDerbyName(schema);
				String functionName = DerbyReservedWordsHelper.getValidDerbyName(function);
			 	sql = "Create view "+schemaName+"."+functionName+
					  " as select * from table ("+schemaName+"."+functionName+"())  essbase_ds_view"; 
			}else{
				String functionName = DerbyReservedWordsHelper.getValidDerbyName(function);
				sql = "Create view "+functionName+" as select * from table ("+functionName+"())  essbase_ds_view";
			}	
			conn=DerbyConnectionManager.get(); 
		    Statement stmt = conn.createStatement();
		    stmt.executeUpdate(sql);
		    
		}  catch(Exception e){
				LOGGER.error(e); 
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_VIEW_ERROR,function);
		} finally {
		       //close any open connections
		       try {
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		       }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"createDSView"});
		
	}
	/**
	 * Looks the schema up in sys.sysschemas and runs SET SCHEMA only when it exists, so an unknown
	 * schema is left unset without an error. The name is upper-cased because Derby stores unquoted
	 * identifiers in upper case, e.g. sales is matched as SALES.
	 */
	private static void setSchema(String schema) throws DataSourceException{
		
		 
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"setSchema", schema});
		 
		Connection conn=null;
			
		String sql;
		ResultSet rs = null;
		try{	
			conn=DerbyConnectionManager.get(); 
			String schemaName = DerbyReservedWordsHelper.getValidDerbyName(schema); 	
			sql = "Select schemaname from sys.sysschemas where schemaname = ?";
			boolean schemaExists=false;
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, schemaName.toUpperCase());
			rs = ps.executeQuery();		    	
			if(rs.next()){
				schemaExists=true;
			}
			if(schemaExists){
				sql = "Set schema "+schemaName.toUpperCase();
				conn.createStatement().executeUpdate(sql);
			}		    
		}  catch(Exception e){
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_SET_SCHEMA_ERROR,schema);
		} finally {
		       //close any open connections
		       try {
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		       }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"setSchema"});
		
	}
	
/**
 * Drops the schema when present and treats a missing one as no error. Derby's DROP SCHEMA takes
 * RESTRICT and fails while the schema still holds objects, so its views and functions have to be
 * removed first.
 */
public static void deleteSchema(String schema) throws DataSourceException{
		
		 
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"deleteSchema", schema});
		 
		Connection conn=null;
			
		String sql;
		ResultSet rs = null;
		try{	
			conn=DerbyConnectionManager.get(); 
			String schemaName = DerbyReservedWordsHelper.getValidDerbyName(schema); 	
			sql = "Select schemaname from sys.sysschemas where schemaname = ?";
			boolean schemaExists=false;
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, schemaName.toUpperCase());
			rs = ps.executeQuery();		    	
			if(rs.next()){
				schemaExists=true;
			}
			if(schemaExists){
				sql = "Drop schema "+schemaName.toUpperCase()+" RESTRICT";
				conn.createStatement().executeUpdate(sql);
			}		    
		}  catch(Exception e){
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_SCHEMA_DELETE_ERROR,schema);
		} finally {
		       //close any open connections
		       try {
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		    	   }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"deleteSchema"});
		
	}
 	
	
	/**
	 * Creates the schema only when sys.sysschemas has no row for its upper-cased name, so calling
	 * it again for an existing schema is harmless.
	 */
	private static void createSchema(String schema) throws DataSourceException{
		
		 
		LOGGER.debug("METHOD.ENTERING.ARGUMENTS", new String[]{"createSchema", schema});
		 
		Connection conn=null;
			
		String sql;
		ResultSet rs = null;
		try{	
			conn=DerbyConnectionManager.get(); 
			String schemaName = DerbyReservedWordsHelper.getValidDerbyName(schema); 	
			sql = "Select schemaname from sys.sysschemas where schemaname = ?";
			boolean schemaExists=false;
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, schemaName.toUpperCase());
			rs = ps.executeQuery();		    	
			if(rs.next()){
				schemaExists=true;
			}
			if(!schemaExists){
				sql = "Create schema "+schemaName.toUpperCase();
				conn.createStatement().executeUpdate(sql);
			}		    
		}  catch(Exception e){
				throw new DataSourceException(e,DatasourceErrorCodeEnum.DATASOURCE_SCHEMA_ERROR,schema);
		} finally {
		       //close any open connections
		       try {
		    	   DerbyConnectionManager.close(conn);
		       } catch(SQLException ex){
		    	   throw new DataSourceException(ex,DatasourceErrorCodeEnum.DATASOURCE_DERBY_CONNECTION_CLOSE_ERROR);
		       }
		}
		LOGGER.debug("METHOD.EXITING", new String[]{"createSchema"});
		
	}
	

 
}
