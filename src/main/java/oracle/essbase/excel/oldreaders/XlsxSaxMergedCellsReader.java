package oracle.essbase.excel.oldreaders;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.util.CellReference;

public class XlsxSaxMergedCellsReader 
{
	private HashMap<String,String> mergedCellHash = new HashMap<String, String>(); 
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
		int i=0;
		int j=0;
		int bufferSize = 1024*1024*16;
		int maxDimFind = 64;
		String buffer = "";
		int toReadA = bufferSize;
		int foundDimensionString = 0;
		
		FileInputStream    fis = null;
		ZipInputStream     zipIs = null;
		ZipEntry           zEntry = null;
		String fileEntryName = "xl/worksheets/sheet"+worksheetNumber+".xml";
		
		try 
		{
			byte[] pdfData = new byte[bufferSize];

			fis = new FileInputStream(fileName);
			zipIs = new ZipInputStream(fis);

			while((zEntry = zipIs.getNextEntry()) != null) 
			{
				if (zEntry.getName().equals(fileEntryName))
				{
					break;
				}
			}
			
            while ((toReadA = zipIs.read(pdfData, 0, pdfData.length)) != -1) 
    		{
    			String s1 = new String(Arrays.copyOfRange(pdfData, 0, toReadA));
    			s1 = buffer + s1;
    			if (foundDimensionString == 0)
    			{
    				String mergeMark = "><mergeCell ref=";
    				int f1 = s1.indexOf(mergeMark);
    				if (f1 >= 0)
    				{
    					s1 = "/" + s1.substring(f1);
    					foundDimensionString = 1;
    				}
    			}
    			
    			if (foundDimensionString == 0) // just continue search for indirect mergeCell mark in leftOver buffered data
    			{
    				int startPoint = s1.length();
    				if (startPoint > maxDimFind)
    				{
    					startPoint = s1.length()-maxDimFind; 
    				}
    				buffer = s1.substring(startPoint);
    				continue;
    			}
    			else // process all mergeCells data until mergeCells end tag
    			{
    				boolean finalDimensionString = false;
        			int tagEndPos = s1.indexOf("/></mergeCells>");
    				if (tagEndPos > 0)
    				{
    					finalDimensionString = true;
    					s1 = s1.substring(0, tagEndPos );
    				}
    				s1 = s1.replace("/><mergeCell ref=\"","");
    				// Empty trailing parts are kept: the part after the last quote is the unfinished
    				// range carried to the next chunk, empty when the chunk ends on a quote and always
    				// empty at the end tag, which follows a quote.
    				String dims[] = s1.split("[\"]", -1);
    				
    				buffer = dims[dims.length-1];
    				for(int c=0; c<dims.length-1; c++)
    				{
    					expanMergedRangesIntoHash(dims[c]);
    				}
    				if (finalDimensionString)
    				{
    					break; // done expanding dimension lists
    				}
    			}
    		}
        }
		catch (Exception e)
        {
            return false;
        }
		finally
		{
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
	
	private void expanMergedRangesIntoHash(String mergeRange)
	{
		String dims[] = mergeRange.split(":");
		
		for (int j = getColumnNumberFromExcelAddressString(dims[0]); j <= getColumnNumberFromExcelAddressString(dims[1]); j++) 
		{
			mergedColumnsHash.put(j, true);
			for (int k = getRowNumberFromExcelAddressString(dims[0]); k <= getRowNumberFromExcelAddressString(dims[1]); k++) 
			{
				mergedCellHash.put(numberToCell(k, j), dims[0]);
			}
		}

		for(int k = getRowNumberFromExcelAddressString(dims[0]); k <= getRowNumberFromExcelAddressString(dims[1]); k++) 
		{
			mergedRowsHash.put(k, true);
		}
	}
	
	private int getRowNumberFromExcelAddressString(String excelEntAddStr)
	{
		int rn;
		
		if (excelEntAddStr.length() > 1 && excelEntAddStr.charAt(1) <= '9' && excelEntAddStr.charAt(1) >= '\0')
		{
			rn = Integer.parseInt(excelEntAddStr.substring(1));
		}
		else if (excelEntAddStr.length() > 2 && excelEntAddStr.charAt(2) <= '9' && excelEntAddStr.charAt(2) >= '\0')
		{
			rn = Integer.parseInt(excelEntAddStr.substring(2));
		}
		else
		{
			rn = Integer.parseInt(excelEntAddStr.substring(3));
		}
		
		return rn;
	}
	
	private int getColumnNumberFromExcelAddressString(String excelEntAddStr)
	{
		int rn;
		
		if (excelEntAddStr.length() > 1 && excelEntAddStr.charAt(1) <= '9' && excelEntAddStr.charAt(1) >= '\0')
		{
			rn = CellReference.convertColStringToIndex(excelEntAddStr.substring(0, 1));
		}
		else if (excelEntAddStr.length() > 2 && excelEntAddStr.charAt(2) <= '9' && excelEntAddStr.charAt(2) >= '\0')
		{
			rn = CellReference.convertColStringToIndex(excelEntAddStr.substring(0, 2));
		}
		else
		{
			rn = CellReference.convertColStringToIndex(excelEntAddStr.substring(0, 3));
		}
		
		return rn;
	}
	
	private String numberToCell(int row, int col)
	{
		return CellReference.convertNumToColString(col) + row;
	}

}
