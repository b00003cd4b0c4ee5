package oracle.essbase.excel.excel2csv;

import java.io.File;

/**
 * One CSV file written by the splitter: its file, the sheet columns it takes in order (1-based;
 * a negative key takes only its default value from ExcelInfo) and the values of the current
 * record.
 */
public class CSVInfo {
    private File file;
    private int[] columns;
    private String[] values;

    public CSVInfo(File file, int[] columns) {
        this.file = file;
        this.columns = columns;
    }

    public File getFile() {
        return file;
    }

    public int[] getColumns() {
        return columns;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }
}
