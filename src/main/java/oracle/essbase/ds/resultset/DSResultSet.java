/*
 * Row-by-row reader contract for the database, delimited-file and Excel result sets: callers
 * advance with next, read columns by requested position with the typed getters, check wasNull
 * after a read, and finish with close.
 */
package oracle.essbase.ds.resultset;

import java.sql.Date;
import java.sql.Timestamp;

import oracle.essbase.ds.exception.DataSourceException;

public interface DSResultSet
{
     String getString( int col ) throws DataSourceException;
     int    getInt ( int col ) throws DataSourceException;
     long   getLong( int col) throws DataSourceException;
     double getDouble( int col ) throws DataSourceException;
     Date  getDate( int col) throws DataSourceException;
     Timestamp getTimestamp( int col) throws DataSourceException;
     boolean next( ) throws DataSourceException;
     void close( ) throws DataSourceException;
     boolean wasNull() throws DataSourceException;
}
