package oracle.essbase.ds;

/**
 * A column of a query result: its 0-based position and name.
 */
public class DSColumn {

    private final int index;
    private final String name;

    public DSColumn(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
