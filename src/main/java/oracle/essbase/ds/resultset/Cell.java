package oracle.essbase.ds.resultset;

/**
 * One value of a file record, with whether it counts as SQL NULL.
 */
public class Cell {

    private final Object value;
    private final boolean isNull;

    public Cell(Object value, boolean isNull) {
        this.value = value;
        this.isNull = isNull;
    }

    public Object getValue() {
        return value;
    }

    public boolean wasNull() {
        return isNull;
    }
}
