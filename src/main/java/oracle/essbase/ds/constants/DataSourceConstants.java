/*
 * Shared constants for data source handling.
 */
package oracle.essbase.ds.constants;

/**
 * Common constants for datasources related functions
 *
 */
public class DataSourceConstants {

    public static final String VTICLASS = "oracle.essbase.ds.vti.DSVTI.getInstance";

    public static final String XLS_FORMAT = ".xls";
    public static final String XLSX_FORMAT = ".xlsx";
    public static final String XML_FORMAT = ".xml";
    public static final String XLSM_FORMAT = ".xlsm";

    /**
     * Read once when the class loads: the essbase.derby.datasource system property, or
     * essbase_derby_datasource if unset, prefixed with jdbc/, giving jdbc/essbase_derby_datasource
     * by default.
     */
    public static final String DERBY_DATASOURCE = "jdbc/" + System.getProperty("essbase.derby.datasource",
        "essbase_derby_datasource");

}
