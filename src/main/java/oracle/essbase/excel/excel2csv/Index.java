/*
 * Locates one output slot as a pair: the position of a CSV in the splitter's list and an offset
 * into that CSV's values array.
 */
package oracle.essbase.excel.excel2csv;

/**
 * Index类中含两个变量
 * 一个为拆分后的第几份CSV文件
 * 一个是当前数据所在的列偏移
 */
public class Index {
    private int CSVIndex;
    private int columnIndex;

    public int getCSVIndex() {
        return CSVIndex;
    }

    public void setCSVIndex(int cSVIndex) {
        CSVIndex = cSVIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public Index(int csvIndex, int columnIndex) {
        this.CSVIndex = csvIndex;
        this.columnIndex = columnIndex;
    }
}
