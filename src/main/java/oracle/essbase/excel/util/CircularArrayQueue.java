package oracle.essbase.excel.util;

import java.util.HashSet;
import java.util.Set;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;

/**
 * Fixed-capacity FIFO of rows over a circular array. A parser thread adds rows while a reader
 * peeks, so every method is synchronized. The peek cursor walks from the oldest row (peekStart,
 * peekNext) or from the newest (peekEnd, peekPrev) and gives null past either end.
 */
public class CircularArrayQueue {

    private final ExcelReaderRow[] items;
    private int head;
    private int count;
    private int cursor = -1;

    public CircularArrayQueue(int capacity) {
        items = new ExcelReaderRow[capacity];
    }

    public synchronized boolean full() {
        return count == items.length;
    }

    public synchronized int size() {
        return count;
    }

    /** Adds at the end; false when full. */
    public synchronized boolean add(ExcelReaderRow row) {
        if (full()) {
            return false;
        }
        items[(head + count) % items.length] = row;
        count++;
        return true;
    }

    /** Removes and returns the oldest row; null when empty. */
    public synchronized ExcelReaderRow get() {
        if (count == 0) {
            return null;
        }
        ExcelReaderRow row = items[head];
        items[head] = null;
        head = (head + 1) % items.length;
        count--;
        cursor = -1;
        return row;
    }

    /** The row at a position counted from the oldest (0); null outside the queue. */
    public synchronized ExcelReaderRow peek(int position) {
        return position < 0 || position >= count ? null : items[(head + position) % items.length];
    }

    public synchronized ExcelReaderRow peekStart() {
        cursor = 0;
        return peek(cursor);
    }

    public synchronized ExcelReaderRow peekNext() {
        return cursor < 0 || cursor >= count ? null : peek(++cursor);
    }

    public synchronized ExcelReaderRow peekEnd() {
        cursor = count - 1;
        return peek(cursor);
    }

    public synchronized ExcelReaderRow peekPrev() {
        return cursor <= 0 ? null : peek(--cursor);
    }

    /**
     * The distinct texts of a (1-based) column in the rows numbered fromRow to toRow, both
     * included; empty cells are left out.
     */
    public synchronized Set<String> getColumnSet(int column, int fromRow, int toRow) {
        Set<String> values = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            ExcelReaderRow row = peek(i);
            if (row.cells != null && row.getRowNum() >= fromRow && row.getRowNum() <= toRow) {
                ExcelReaderCell cell = row.getCell(column);
                if (cell != null && cell.getValue() != null && !cell.getValue().isEmpty()) {
                    values.add(cell.getValue());
                }
            }
        }
        return values;
    }
}
