package oracle.essbase.excel.util;

/**
 * Checked exception of the Excel readers and converters.
 */
public class DBXException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBXException(String message) {
        super(message);
    }

    public DBXException(Exception cause) {
        super(cause);
    }
}
