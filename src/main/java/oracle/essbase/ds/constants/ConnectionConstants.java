/*
 * String pieces for JDBC connection URLs and driver class names; the thin prefix, at-sign, colon
 * and slash match the Oracle thin form jdbc:oracle:thin:@host:port/service.
 */
package oracle.essbase.ds.constants;

/**
 * Common constants related to putting together a connection URL
 *
 */
public class ConnectionConstants {
    public static final String ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
    public static final String ORACLE_BI_JDBC_DRIVER_CLASS = "oracle.bi.jdbc.AnaJdbcDriver";
    public static final String ORACLE_BI_JDBC_THIN_DRIVER_URL_INITIAL = "jdbc:oraclebi";
    public static final String ORACLE_THIN_DRIVER_URL_INITIAL = "jdbc:oracle:thin:";
    public static final String AT_THE_RATE = "@";
    public static final String COLON = ":";
    public static final String SLASH = "/";
}
