/*
 * Copies chosen columns of one sheet into several CSV files in a single pass over the sheet's
 * rows. split maps each sheet column to every CSV and slot that needs it, skips the rows before
 * the start row, and opens one printer per CSV. It then reads rows until the data ends or the end
 * row is passed. For each kept row, printRecord fills every CSV's values array, replacing empty
 * cells with the last non-empty value or a default, and writes one record to each CSV.
 * nonEmptyValueMap and pendingRow are instance state that carries across rows.
 */
package oracle.essbase.excel.excel2csv;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.DBXException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

public class Excel2CSVSplitter {
    private ExcelInfo excelInfo;
    /**
     * CSV文件信息列表
     */
    private List<CSVInfo> csvInfoList;

    /**
     * 暂存列的非空值
     */
    private Map<Integer, String> nonEmptyValueMap = new HashMap<Integer, String>();

    public Excel2CSVSplitter(ExcelInfo excelInfo, List<CSVInfo> csvInfoList) {
        this.excelInfo = excelInfo;
        this.csvInfoList = csvInfoList;
    }

    /**
     * Example: two CSVs with columns {0,2} and {2,-1} give the map 0→[(0,0)], 2→[(0,1),(1,0)],
     * -1→[(1,1)]. Any exception is printed and swallowed, so the caller sees no failure. Reader,
     * writers and printers are closed in the finally block in every case.
     */
    public void split() {
        /**
         * 列下标与在csv中出现的位置的映射列表
         * key: column
         * value: list of CSV Index, Position
         * 一列可能在多个csv存在
         */
        Map<Integer, List<Index>> map = new HashMap<Integer, List<Index>>();
        for (int i = 0; i < csvInfoList.size(); i++) {
            for (int j = 0; j < csvInfoList.get(i).getColumns().length; j++) {
                int column = csvInfoList.get(i).getColumns()[j];
                if (map.get(column) == null) {
                    map.put(column, new ArrayList<Index>());
                }
                map.get(column).add(new Index(i, j));
            }
        }


        UnifiedReader reader = null;
        FileWriter[] fw = null;
        CSVPrinter[] cp = null;

        try {
            reader = new UnifiedReader(excelInfo.getExcelFile().getAbsolutePath(), false, excelInfo.getSheet());
            skipStartRows(reader);
            fw = new FileWriter[csvInfoList.size()];
            cp = new CSVPrinter[csvInfoList.size()];
            initPrinters(fw, cp);

            // Only a non-null, non-empty skip list takes the loop that calls contains on it.
            if (excelInfo.getSkipRows() != null && excelInfo.getSkipRows().size() > 0) {
                printWithSkipRows(map, reader, cp);
            } else {
                printWithoutSkipRows(map, reader, cp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            closeResources(reader, fw, cp);
        }
    }

    /**
     * Each close has its own try, so one failure still lets the remaining writers, printers and
     * the reader close.
     */
    private void closeResources(UnifiedReader reader, FileWriter[] fw, CSVPrinter[] cp){
        if (fw != null) {
            for (FileWriter writer : fw) {
                try {
                    // entries past a writer that failed to open are null
                    if (writer != null)
                        writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cp != null) {
            for (CSVPrinter printer : cp) {
                try {
                    if (printer != null)
                        printer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (reader != null) {
            try {
                reader.finish();
            } catch (DBXException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One file and printer per CSV, in list order, and every field is quoted. If a FileWriter
     * throws, the later slots stay null for closeResources.
     */
    private void initPrinters(FileWriter[] fw, CSVPrinter[] cp) throws IOException {
        for (int i = 0; i < csvInfoList.size(); i++) {
            fw[i] = new FileWriter(csvInfoList.get(i).getFile());
            CSVFormat csvFormat = CSVFormat.RFC4180.withQuoteMode(QuoteMode.ALL);
            cp[i] = new CSVPrinter(fw[i], csvFormat);
        }
    }

    /**
     * Reads at most startRow rows and stops at the first one numbered startRow-1 or higher.
     * Example: with startRow 3 and rows 0,1,2,3 present, it stops at row 2 and the next read gives
     * row 3. With only rows 0 and 5 present, row 5 is read on the second pass and kept in
     * pendingRow. A startRow of 0 reads nothing.
     */
    private void skipStartRows(UnifiedReader reader) {
        int startRow = excelInfo.getStartRow();
        //读到数据开始行的前一行为止
        for (int i = 0; i < startRow; i++) {
            ExcelReaderRow readerRow = reader.getNextRow();
            if (readerRow != null && readerRow.getRowNum() >= startRow - 1) {
                // When row startRow - 1 is absent, the row read is already a data row: keep it.
                pendingRow = readerRow.getRowNum() >= startRow ? readerRow : null;
                break;
            }
        }
    }

    /**
     * A data row already read by skipStartRows; nextRow hands it out once before reading further.
     */
    private ExcelReaderRow pendingRow;

    /** The data row kept by skipStartRows, then the reader's rows. */
    private ExcelReaderRow nextRow(UnifiedReader reader) {
        ExcelReaderRow row = pendingRow != null ? pendingRow : reader.getNextRow();
        pendingRow = null;
        return row;
    }

    /**
     * The loop ends at the first null row or row whose cells is null. When endRow is not -1, it
     * also ends at the first row numbered past endRow. Empty rows and rows in the skip list write
     * nothing and never update nonEmptyValueMap.
     */
    private void printWithSkipRows(Map<Integer, List<Index>> map, UnifiedReader reader, CSVPrinter[] cp) throws IOException{
        ExcelReaderRow excelReaderRow;
        if (excelInfo.getEndRow() != -1) {
            while ((excelReaderRow = nextRow(reader)) != null
                    && excelReaderRow.cells != null
                    && excelReaderRow.getRowNum() <= excelInfo.getEndRow()) {
                resetRowValues();
                if (excelReaderRow.isEmpty() || excelInfo.getSkipRows().contains(excelReaderRow.getRowNum())) {
                    continue;
                }

                printRecord(map, cp, excelReaderRow);
            }
        } else {
            while ((excelReaderRow = nextRow(reader)) != null
                    && excelReaderRow.cells != null) {
                resetRowValues();
                if (excelReaderRow.isEmpty() || excelInfo.getSkipRows().contains(excelReaderRow.getRowNum())) {
                    continue;//舍弃需跳过的行和空行
                }

                printRecord(map, cp, excelReaderRow);
            }
        }
    }

    /**
     * Same loops as printWithSkipRows, except that only empty rows are passed over.
     */
    private void printWithoutSkipRows(Map<Integer, List<Index>> map, UnifiedReader reader, CSVPrinter[] cp) throws IOException{
        ExcelReaderRow excelReaderRow;
        if (excelInfo.getEndRow() != -1) {
            while ((excelReaderRow = nextRow(reader)) != null
                    && excelReaderRow.cells != null
                    && excelReaderRow.getRowNum() <= excelInfo.getEndRow()) {
                resetRowValues();
                if (excelReaderRow.isEmpty()) {
                    continue;
                }

                printRecord(map, cp, excelReaderRow);
            }
        } else {
            while ((excelReaderRow = nextRow(reader)) != null
                    && excelReaderRow.cells != null) {
                resetRowValues();
                if (excelReaderRow.isEmpty()) {
                    continue;
                }

                printRecord(map, cp, excelReaderRow);
            }
        }
    }

    private void resetRowValues() {
        //每行重新分配values，避免输出上一行的数据
        for (CSVInfo csvInfo : csvInfoList) {
            csvInfo.setValues(new String[csvInfo.getColumns().length]);
        }
    }

    /**
     * Example: column 2 has recur on and reads "A", "", "" over three rows, which gives "A" each
     * time. Before any non-empty value has been seen, recur gives null.
     */
    private void printRecord(Map<Integer, List<Index>> map, CSVPrinter[] cp, ExcelReaderRow excelReaderRow) throws IOException{
        for (Integer column : map.keySet()) {
            //该列的值
            String value = null;
            List<Index> valueNeededCSVIndexList = map.get(column);
            if (column < 0) {
                //负数时需使用默认值
                value = excelInfo.getDefaultValuesMap().get(column);
            } else {
                ExcelReaderCell readerCell = excelReaderRow.getCell(column);
                // A missing cell is treated the same as an empty one.
                value = (readerCell == null) ? null : toCSVValue(readerCell.getValue());
                if (isEmpty(value)) {//为空
                    // Boolean.TRUE.equals treats a column absent from recurMap as not recurring.
                    if (Boolean.TRUE.equals(excelInfo.getRecurMap().get(column))) {
                        //使用上一个非空数据
                        value = nonEmptyValueMap.get(column);
                    } else {
                        //使用默认值
                        value = excelInfo.getDefaultValuesMap().get(column);
                    }
                } else {
                    //将非空值放入map
                    nonEmptyValueMap.put(column, value);
                }
            }

            for (Index valueIndex : valueNeededCSVIndexList) {
                //得到该数据在CSV文件中的位置
                csvInfoList.get(valueIndex.getCSVIndex()).getValues()[valueIndex.getColumnIndex()] = (
                        (value != null) ? value.trim() : null);
            }
        }

        //打印出CSV文件
        for (int i = 0; i < csvInfoList.size(); i++) {
            // Every CSV gets one record for each kept row, even when all of its values are null.
            cp[i].printRecord(csvInfoList.get(i).getValues());
        }
    }

    /**
     * Strips one pair of surrounding apostrophes: "'12'" becomes "12" and "''" becomes "". A lone
     * "'" is left as it is because the length must exceed 1.
     */
    private String toCSVValue(String value) {
        if (value != null && value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            //去除撇号
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    /**
     * Only null and "" count as empty; "  " does not.
     */
    private boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        if (value.isEmpty()) {
            return true;
        }

        return false;
    }
}
