/*
 * Maps data source type codes to constants. Some codes differ from the constant names, as
 * EXCELFILE uses excel.
 */
package oracle.essbase.ds.datasource;

/**
 * different types of data sources
 *
 */
public enum DatasourceTypes {
    TEMPLATE("template"), EXCELFILE("excel"), DB("db"), DELIMITEDFILE("delimitedfile"), FIXEDWIDTHFILE(
        "fixedwidthfile"), BI("bi"), ESSBASE("essbase"), JDBC("jdbc"), SPARK("spark"), MS_SQL("ms_sql"), MYSQL(
        "mysql"), DB2("db2"), ORACLE("oracle"), FILE("file");

    private String type;

    DatasourceTypes() {
    };

    DatasourceTypes(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive match: excel gives EXCELFILE, while Excel or null throws
     * IllegalArgumentException.
     */
    public static DatasourceTypes getDatasourceFromType(String v) {
        for (DatasourceTypes d : DatasourceTypes.values()) {
            if (d.type.equals(v)) {
                return d;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
