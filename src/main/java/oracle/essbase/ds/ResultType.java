/*
 * Strategy that runs a QueryBean's query and packages Results.
 */
package oracle.essbase.ds;

import oracle.essbase.ds.exception.DataSourceException;

public interface ResultType {

    public Results executeQuery(QueryBean queryBean)
            throws DataSourceException;

}
