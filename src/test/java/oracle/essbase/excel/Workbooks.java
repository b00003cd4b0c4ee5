package oracle.essbase.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/** Small workbooks made with POI for the tests. */
public final class Workbooks {

    private Workbooks() {
    }

    public static Workbook create(String name) {
        if (name.endsWith(".xls")) {
            return new HSSFWorkbook();
        }
        return name.endsWith(".xlsm") ? new XSSFWorkbook(XSSFWorkbookType.XLSM) : new XSSFWorkbook();
    }

    /** Writes a row of values from column A: a Number, a Calendar (date style), a String, or null (no cell). */
    public static void row(Sheet sheet, int rowNum, Object... values) {
        Row row = sheet.createRow(rowNum);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v instanceof Number) {
                row.createCell(i).setCellValue(((Number) v).doubleValue());
            } else if (v instanceof Calendar) {
                CellStyle date = sheet.getWorkbook().createCellStyle();
                date.setDataFormat(sheet.getWorkbook().getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
                row.createCell(i).setCellValue((Calendar) v);
                row.getCell(i).setCellStyle(date);
            } else if (v != null) {
                row.createCell(i).setCellValue(v.toString());
            }
        }
    }

    public static Calendar day(int year, int month, int day, int hour, int minute) {
        return new GregorianCalendar(year, month - 1, day, hour, minute);
    }

    public static File save(Workbook workbook, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        workbook.close();
        return file;
    }

    /**
     * A workbook with a sheet "Filler" of the given number of rows, then a sheet "Data":
     * header Name, Qty, When; rows Ann/10/2024-01-15, Bob/2.5/(blank), (blank)/1,234 as text/2024-02-01.
     */
    public static File sample(File file, int fillerRows) throws Exception {
        Workbook wb = create(file.getName());
        Sheet filler = wb.createSheet("Filler");
        for (int i = 0; i < fillerRows; i++) {
            row(filler, i, "f" + i, i);
        }
        Sheet data = wb.createSheet("Data");
        row(data, 0, "Name", "Qty", "When");
        row(data, 1, "Ann", 10, day(2024, 1, 15, 0, 0));
        row(data, 2, "Bob", 2.5, null);
        row(data, 3, null, "1,234", day(2024, 2, 1, 0, 0));
        return save(wb, file);
    }
}
