/*
 * Carries the settings for one split: the source file and sheet name, the row range with -1 as an
 * open end, the rows to drop, and per-column recur flags and default values keyed by column index.
 * Negative keys in the defaults map stand for output columns that are not read from the sheet and
 * always take their default.
 */
package oracle.essbase.excel.excel2csv;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelInfo {
	//源文件
	private File excelFile;
	//Sheet名称
	private String sheet;
	//数据开始行
	private int startRow;
	//数据结束行，可能为-1,表示到最后
	private int endRow;
	//舍弃的行
	private List<Integer> skipRows;
	/**
	 * Recursive Map
	 * 列位置与是否递归的映射，如果该列没有递归功能，则使用默认值，
	 * 否则使用上个有值数据
	 */
	private Map<Integer, Boolean> recurMap;
	//列位置与缺省值的映射
	private Map<Integer, String> defaultValuesMap;

	public ExcelInfo(File excelFile, String sheet, int startRow, int endRow, List<Integer> skipRows, Map<Integer, Boolean> recurMap, Map<Integer, String> defaultValuesMap) {
		super();
		this.excelFile = excelFile;
		this.sheet = sheet;
		this.startRow = startRow;
		this.endRow = endRow;
		this.skipRows = skipRows;
		// Null maps become empty ones, so lookups return null instead of failing; the setters
		// store whatever they are given.
		this.recurMap = (recurMap == null) ? new HashMap<>() : recurMap;
		this.defaultValuesMap = (defaultValuesMap == null) ? new HashMap<>() : defaultValuesMap;
	}

	public Map<Integer, Boolean> getRecurMap() {
		return recurMap;
	}

	public void setRecurMap(Map<Integer, Boolean> recurMap) {
		this.recurMap = recurMap;
	}

	public Map<Integer, String> getDefaultValuesMap() {
		return defaultValuesMap;
	}

	public void setDefaultValuesMap(Map<Integer, String> defaultValuesMap) {
		this.defaultValuesMap = defaultValuesMap;
	}

	public File getExcelFile() {
		return excelFile;
	}

	public void setExcelFile(File excelFile) {
		this.excelFile = excelFile;
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public List<Integer> getSkipRows() {
		return skipRows;
	}

	public void setSkipRows(List<Integer> skipRows) {
		this.skipRows = skipRows;
	}
}
