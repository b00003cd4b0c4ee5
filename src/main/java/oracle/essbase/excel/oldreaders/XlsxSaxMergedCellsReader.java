/*
 * Pulls the merged-cell ranges of one worksheet out of an XLSX file by scanning the raw sheet XML
 * as text instead of parsing it. generateExcelMergedRanges walks the zip to the sheet entry and
 * reads it in large chunks. Once it finds the first mergeCell element, it hands each range string
 * to expandMergedRangesIntoHash. That method fills three maps, and the getters return those maps
 * directly. The maps are never cleared, so a second call adds to the results of the first.
 */
package oracle.essbase.excel.oldreaders;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.util.CellReference;

public class XlsxSaxMergedCellsReader 
{
	/**
	 * Maps every cell address inside a merged range, such as "B2", to the range's top-left
	 * address, such as "A1".
	 */
	private HashMap<String,String> mergedCellHash = new HashMap<String, String>(); 
	/**
	 * Keys are one-based row numbers as written in the address; the keys of mergedColumnsHash
	 * below are zero-based column indexes, so column A is 0.
	 */
	private HashMap<Integer,Boolean> mergedRowsHash = new HashMap<Integer, Boolean>(); 
	private HashMap<Integer,Boolean> mergedColumnsHash = new HashMap<Integer, Boolean>();

	
	/**
	 * 
	 * @param fileName - name of the XLSX file 
	 * @param worksheetNumber - get merged cells from this worksheet
	 * @return true if the worksheet was read without error, false otherwise
	 */
	public boolean generateExcelMergedRanges(String fileName, int worksheetNumber)
	{
		// Each read asks for up to 16 MB; a shorter read works the same way, since only bytesRead
		// bytes are decoded.
		int bufferSize = 1024*1024*16;
		// While searching, the last 64 characters are kept, so a mark split across two reads is
		// still found in the joined text.
		int maxMarkOverlap = 64;
		String buffer = "";
		int bytesRead = bufferSize;
		int foundMergeCells = 0;
		
		FileInputStream    fis = null;
		ZipInputStream     zipIs = null;
		ZipEntry           zEntry = null;
		String fileEntryName = "xl/worksheets/sheet"+worksheetNumber+".xml";
		
		try 
		{
			byte[] chunk = new byte[bufferSize];

			fis = new FileInputStream(fileName);
			zipIs = new ZipInputStream(fis);

			// If no entry has the expected name, the loop stops at the end of the archive and the
			// read below returns -1 at once, so the method returns true with no ranges.
			while((zEntry = zipIs.getNextEntry()) != null) 
			{
				if (zEntry.getName().equals(fileEntryName))
				{
					break;
				}
			}
			
            while ((bytesRead = zipIs.read(chunk, 0, chunk.length)) != -1) 
    		{
    			String text = new String(Arrays.copyOfRange(chunk, 0, bytesRead));
    			text = buffer + text;
    			if (foundMergeCells == 0)
    			{
    				String mergeMark = "><mergeCell ref=";
    				int markPos = text.indexOf(mergeMark);
    				if (markPos >= 0)
    				{
    					// The leading slash turns the mark into "/><mergeCell ref=", the same
    					// pattern stripped below, so the first range is handled like every later
    					// one.
    					text = "/" + text.substring(markPos);
    					foundMergeCells = 1;
    				}
    			}
    			
    			if (foundMergeCells == 0) // just continue search for indirect mergeCell mark in leftOver buffered data
    			{
    				int startPoint = text.length();
    				if (startPoint > maxMarkOverlap)
    				{
    					startPoint = text.length()-maxMarkOverlap; 
    				}
    				buffer = text.substring(startPoint);
    				continue;
    			}
    			else // process all mergeCells data until mergeCells end tag
    			{
    				boolean reachedMergeCellsEnd = false;
        			int tagEndPos = text.indexOf("/></mergeCells>");
    				if (tagEndPos > 0)
    				{
    					reachedMergeCellsEnd = true;
    					text = text.substring(0, tagEndPos );
    				}
    				// Example: /><mergeCell ref="A1:B2"/><mergeCell ref="C3:D4" becomes
    				// A1:B2"C3:D4", which splits into A1:B2, C3:D4 and an empty trailing part.
    				text = text.replace("/><mergeCell ref=\"","");
    				// Empty trailing parts are kept: the part after the last quote is the unfinished
    				// range carried to the next chunk, empty when the chunk ends on a quote and always
    				// empty at the end tag, which follows a quote.
    				String ranges[] = text.split("[\"]", -1);
    				
    				buffer = ranges[ranges.length-1];
    				for(int c=0; c<ranges.length-1; c++)
    				{
    					expandMergedRangesIntoHash(ranges[c]);
    				}
    				if (reachedMergeCellsEnd)
    				{
    					break; // done expanding dimension lists
    				}
    			}
    		}
        }
		catch (Exception e)
        {
            // Any failure, such as a missing file or a badly formed range, gives false; ranges
            // added before the failure stay in the maps.
            return false;
        }
		finally
		{
			// A failed close also gives false, replacing the normal return of true.
			try
			{
				if (zipIs != null)
					zipIs.close();
				if (fis != null)
					fis.close();
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public HashMap<String, String> getExcelMergedRanges() 
	{
		return mergedCellHash;
	}

	public HashMap<Integer, Boolean> getExcelMergedRows() 
	{
		return mergedRowsHash;
	}

	public HashMap<Integer, Boolean> getExcelMergedColumns() 
	{
		return mergedColumnsHash;
	}
	
	private void expandMergedRangesIntoHash(String mergeRange)
	{
		// A range without a colon makes corners[1] throw, which ends the whole read with false.
		String corners[] = mergeRange.split(":");
		
		// For A1:B2 this visits columns 0 and 1 and rows 1 and 2, storing A1, A2, B1 and B2, each
		// mapped to "A1".
		for (int j = getColumnNumberFromExcelAddressString(corners[0]); j <= getColumnNumberFromExcelAddressString(corners[1]); j++) 
		{
			mergedColumnsHash.put(j, true);
			for (int k = getRowNumberFromExcelAddressString(corners[0]); k <= getRowNumberFromExcelAddressString(corners[1]); k++) 
			{
				mergedCellHash.put(numberToCell(k, j), corners[0]);
			}
		}

		for(int k = getRowNumberFromExcelAddressString(corners[0]); k <= getRowNumberFromExcelAddressString(corners[1]); k++) 
		{
			mergedRowsHash.put(k, true);
		}
	}
	
	private int getRowNumberFromExcelAddressString(String cellAddress)
	{
		int row;
		
		// The position of the first digit gives the length of the column letters: "AB12" has a
		// letter at index 1 and a digit at index 2, so the row is parsed from "12".
		if (cellAddress.length() > 1 && cellAddress.charAt(1) <= '9' && cellAddress.charAt(1) >= '\0')
		{
			row = Integer.parseInt(cellAddress.substring(1));
		}
		else if (cellAddress.length() > 2 && cellAddress.charAt(2) <= '9' && cellAddress.charAt(2) >= '\0')
		{
			row = Integer.parseInt(cellAddress.substring(2));
		}
		else
		{
			row = Integer.parseInt(cellAddress.substring(3));
		}
		
		return row;
	}
	
	private int getColumnNumberFromExcelAddressString(String cellAddress)
	{
		int column;
		
		if (cellAddress.length() > 1 && cellAddress.charAt(1) <= '9' && cellAddress.charAt(1) >= '\0')
		{
			// convertColStringToIndex is zero-based, and numberToCell uses convertNumToColString
			// with the same base, so the column letters round-trip.
			column = CellReference.convertColStringToIndex(cellAddress.substring(0, 1));
		}
		else if (cellAddress.length() > 2 && cellAddress.charAt(2) <= '9' && cellAddress.charAt(2) >= '\0')
		{
			column = CellReference.convertColStringToIndex(cellAddress.substring(0, 2));
		}
		else
		{
			column = CellReference.convertColStringToIndex(cellAddress.substring(0, 3));
		}
		
		return column;
	}
	
	private String numberToCell(int row, int col)
	{
		return CellReference.convertNumToColString(col) + row;
	}

}
