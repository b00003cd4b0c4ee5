/*
 * Finds a named worksheet's XML entry inside an xlsx zip and reads only the tail of that entry to
 * get its last row number and its merged-cell ranges. The constructor does all the work in order:
 * it resolves the sheet name through the workbook and its relationships, scans the tail, then
 * sorts the regions. Callers should check isSuccessed before trusting the getters.
 */
package oracle.essbase.excel.BIExcelToCSV;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

public class XlsxMetaDataFromZip {
	/**
	 * Only this many trailing bytes of the worksheet are read, because the last row tag and
	 * mergeCells sit near the end of the entry.
	 */
	private static int ZIP_ENTRY_EOF_BUFFER_SIZE = 4 * 1024 * 1024;
	private static String WORKBOOK_PATH = "xl/workbook.xml";
	private static String WORKBOOK_RELS_PATH = "xl/_rels/workbook.xml.rels";
	private ArrayList<CellRangeAddress> mergedRegions;
	private int numberOfRows;
	private boolean successed = false;

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public XlsxMetaDataFromZip(String filePath, String sheetName) {
		try {
			ZipFile zipFile = new ZipFile(filePath);
			String name = getWorksheetFilename(zipFile, sheetName);
			if (name == null) {
				return;
			}
			readMergedRegionsStringsAndRowCount(zipFile, name);
			// Set before sorting, so a failure while sorting still lands in the catch and resets
			// it to false.
			successed = true;
			// Sorting mergedRegions based on anchors
			if (mergedRegions == null) {
				return;
			}
			Collections.sort(mergedRegions, new Comparator<CellRangeAddress>() {
				public int compare(CellRangeAddress p1, CellRangeAddress p2) {
					return p1.getFirstRow() - p2.getFirstRow();
				}
			});
			// Collections.sort is stable, so after this second pass regions are ordered by first
			// column and, within the same column, by first row.
			Collections.sort(mergedRegions, new Comparator<CellRangeAddress>() {
				public int compare(CellRangeAddress p1, CellRangeAddress p2) {
					return p1.getFirstColumn() - p2.getFirstColumn();
				}
			});
		} catch (Exception e) {
			successed = false;
		}
	}

	private void readMergedRegionsStringsAndRowCount(ZipFile zipFile,
			String name) throws IOException {
		byte[] bytes = new byte[ZIP_ENTRY_EOF_BUFFER_SIZE];
		ZipEntry entry = zipFile.getEntry(name);
		InputStream is = zipFile.getInputStream(entry);
		// For an entry smaller than the buffer, nothing is skipped and the whole entry is read.
		is.skip(Math.max(0, entry.getSize() - ZIP_ENTRY_EOF_BUFFER_SIZE + 1));
		// fill the byte array with the tail of the entry
		int byteCount = 0, offset = 0;
		while ((byteCount = is.read(bytes, offset, bytes.length - offset)) > 0) {
			offset += byteCount;
		}
		String output = new String(bytes);
		readNumberOfRows(output);
		readMergeCells(output);

	}

	private void readMergeCells(String output) {
		// <mergeCells> may come with or without a count attribute; each region is one mergeCell ref.
		Matcher ref = Pattern.compile("<mergeCell ref=\"([^\"]+)\"").matcher(output);
		while (ref.find()) {
			if (mergedRegions == null) {
				mergedRegions = new ArrayList<CellRangeAddress>();
			}
			mergedRegions.add(mergedCellRegion(ref.group(1)));
		}
	}

	private void readNumberOfRows(String output) {
		// The last row tag in the tail gives the highest row; for `<row r="1234" spans=...` the
		// split on quotes yields "1234" at index 1.
		int matchIndex = output.lastIndexOf("<row r=");
		if (matchIndex > 0) {
			String rowStr = output.substring(matchIndex, matchIndex + 16);
			String[] list = rowStr.split("\"");
			if (list.length > 2) {
				numberOfRows = Integer.parseInt(list[1]);
			}
		}
	}

	// return the worksheet file for SheetName: the sheet's r:id looked up in the workbook relations
	private static String getWorksheetFilename(ZipFile zipFile, String sheetName) {
		String rId = null;
		Matcher sheet = Pattern.compile("<sheet\\s[^>]*>").matcher(rawString(zipFile, WORKBOOK_PATH));
		while (rId == null && sheet.find()) {
			// A null sheet name takes the first sheet element.
			if (sheetName == null || sheetName.equals(attribute(sheet.group(), "name"))) {
				rId = attribute(sheet.group(), "r:id");
			}
		}
		Matcher rel = Pattern.compile("<Relationship\\s[^>]*>").matcher(rawString(zipFile, WORKBOOK_RELS_PATH));
		while (rId != null && rel.find()) {
			if (rId.equals(attribute(rel.group(), "Id"))) {
				String target = attribute(rel.group(), "Target");
				// A relative target such as "worksheets/sheet1.xml" becomes
				// "xl/worksheets/sheet1.xml", and an absolute "/xl/..." only loses its leading
				// slash.
				return target.startsWith("/") ? target.substring(1) : "xl/" + target;
			}
		}
		return null;
	}

	private static String attribute(String element, String name) {
		// Requiring whitespace before the name keeps "id" from matching the tail of another
		// attribute such as "r:id".
		Matcher value = Pattern.compile("\\s" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(element);
		return value.find() ? value.group(1) : null;
	}

	/**
	 * A ref like "B2:D3" becomes rows 1 to 2 and columns 1 to 3, all zero-based.
	 */
	private static CellRangeAddress mergedCellRegion(String cellRegion) {
		String startCell = cellRegion.split(":")[0];
		String endCell = cellRegion.split(":")[1];
		CellReference start = new CellReference(startCell);
		CellReference end = new CellReference(endCell);
		return new CellRangeAddress(start.getRow(),
				end.getRow(), start.getCol(), end.getCol());
	}

	private static String rawString(ZipFile zipFile, String fileName)
			throws NullPointerException {
		try {
			InputStream is = zipFile.getInputStream(zipFile.getEntry(fileName));
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuilder sb = new StringBuilder();
			// Lines are joined without separators, which the tag patterns above do not need.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stays null when the tail held no mergeCell element.
	 */
	public ArrayList<CellRangeAddress> getMergedRegions() {
		return mergedRegions;
	}

	public boolean isSuccessed() {
		return successed;
	}

}
