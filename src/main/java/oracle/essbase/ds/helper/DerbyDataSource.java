/*
 * Looks up the Derby DataSource through JNDI on the first request and caches it in a static field.
 */
package oracle.essbase.ds.helper;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.essbase.ds.constants.DataSourceConstants;

public class DerbyDataSource {

  private static DataSource dataSource;

  private DerbyDataSource() throws NamingException {
    InitialContext ic = new InitialContext();
    dataSource = (DataSource) ic.lookup(DataSourceConstants.DERBY_DATASOURCE);
  }

  public static synchronized DataSource getDataSource() throws NamingException {

    // A failed lookup throws NamingException and leaves the field null, so the next call retries.
    if (dataSource == null) {
      new DerbyDataSource();
    }
    return dataSource;
  }
}
