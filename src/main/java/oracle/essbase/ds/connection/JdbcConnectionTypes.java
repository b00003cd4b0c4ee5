/*
 * Lists JDBC source kinds with their URL templates and driver class names, and finds a kind from
 * its driver class name.
 */
package oracle.essbase.ds.connection;

public enum JdbcConnectionTypes {
    /**
     * Arguments are name, URL with a database, URL without one, then driver class. A null template
     * means that form has none, as SPARK lacks the database form and DB2 the plain one.
     * $HOST_NAME, $PORT and $SERVICE_NAME are placeholders for the caller to replace.
     */
    SPARK("spark", null, "jdbc:oracle:sparksql://$HOST_NAME:$PORT", "com.oracle.bi.jdbc.sparksql.SparkSQLDriver"),
    DB2("db2", "jdbc:oracle:db2://$HOST_NAME:$PORT;DatabaseName=$SERVICE_NAME", null,
            "com.oracle.bi.jdbc.db2.DB2Driver"),
    MS_SQL("ms_sql",
            "jdbc:oracle:sqlserver://$HOST_NAME:$PORT;DatabaseName=$SERVICE_NAME",
            "jdbc:oracle:sqlserver://$HOST_NAME:$PORT",
            "com.oracle.bi.jdbc.sqlserver.SQLServerDriver"),
    MYSQL("mysql", "jdbc:oracle:mysql://$HOST_NAME:$PORT;DatabaseName=$SERVICE_NAME",
            "jdbc:oracle:mysql://$HOST_NAME:$PORT",
            "com.oracle.bi.jdbc.mysql.MySQLDriver");

    private String name;
    private String url_with_database;
    private String url;
    private String driverName;

    JdbcConnectionTypes(String name, String url_with_database, String url, String driverName) {
        this.name = name;
        this.url_with_database = url_with_database;
        this.url = url;
        this.driverName = driverName;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters change the enum constant itself, so a new value is seen by every user of that
     * constant in the JVM.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getUrl_with_database() {
        return url_with_database;
    }

    public void setUrl_with_database(String url_with_database) {
        this.url_with_database = url_with_database;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Exact, case-sensitive match on the driver class name; returns null rather than throwing when
     * none matches.
     */
    public static JdbcConnectionTypes getConnectionTypeFromDriver(String driver) {
        for (JdbcConnectionTypes c : JdbcConnectionTypes.values()) {
            if (c.getDriverName().equals(driver)) {
                return c;
            }
        }
        return null;
    }
}
