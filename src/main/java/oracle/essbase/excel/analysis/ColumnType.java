/*
 * Lists the kinds of content a spreadsheet column can be classified as.
 */
package oracle.essbase.excel.analysis;

public enum ColumnType {
    TEXT,
    INTEGER,
    FLOAT,
    TIME,
    DATE,
    BOOLEAN,
    EMPTY,
    UNKNOWN,
    OUT_OF_RANGE
}
