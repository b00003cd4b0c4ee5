/*
 * Builds CSV rows field by field and writes each finished row to a file as UTF-8.
 * addMemberToCSVString strips restricted characters from a value, quotes it when needed and
 * appends it to csvLine. writeRow ends the row and writes it; in collect mode it instead keeps the
 * row in csvLine and records its end in eol, so removeUntilLine can later drop leading rows. The
 * constructor deletes any existing file and opens a new stream, and close ends it. The byte buffer
 * with addToBuffer and writeBuffer is a separate path that writes raw bytes to the same stream.
 */
package oracle.essbase.excel.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CSVWriter
{
	private String csvFileName = "";
	private BufferedOutputStream csvFileWriter;
	
	private StringBuilder csvLine = new StringBuilder(16 * 1024);
	private byte         buffer[] = new byte[16 * 1024];
	private int nextFreeLoc = 0;
	private boolean trim = true;
	private boolean doubleQuoteAsBackSlashDoubleQuotes = false;
	
	private String restrictedFirstChar="";
	private String restrictedEverywhereChar="";

	private boolean startOfRow = true;
	private boolean colectLines = false;
	/**
	 * @param colectLines when true, rows are not written but collected in the line buffer
	 */
	public void setColectLines(boolean colectLines)
	{
	    this.colectLines = colectLines;
	}

	/**
	 * eol holds the csvLine length after each collected row, which is the offset where the next
	 * row starts.
	 */
	ArrayList<Integer> eol = new ArrayList<Integer>();
	public CSVWriter(String csvFileName)
	{
		open(csvFileName);
	}

	
	
	/**
	 * @param csvFileName
	 * @param doubleQuoteAsBackSlashDoubleQuotes when true double quotes inside quoted values
	 * are doubled, otherwise they are escaped with a backslash
	 */
	public CSVWriter(String csvFileName, boolean doubleQuoteAsBackSlashDoubleQuotes)
	{		
		open(csvFileName);
		setDoubleQuoteAsBackSlashDoubleQuotes(doubleQuoteAsBackSlashDoubleQuotes);
	}
	
	public CSVWriter(String csvFileName,String restrictedFirstChar, String restrictedEverywhereChar)
	{		
		open(csvFileName);
		this.restrictedFirstChar=restrictedFirstChar;
		this.restrictedEverywhereChar=restrictedEverywhereChar;
	}

	private void open(String csvFileName)
	{
		this.csvFileName = csvFileName;

		// Without a name no stream is opened, so writeRow writes nothing and the row text stays in
		// csvLine.
		if (this.csvFileName != null && this.csvFileName != "")
		{
		    try
			{
				new File(csvFileName).delete();
				csvFileWriter = new BufferedOutputStream(
				        new FileOutputStream( csvFileName));
			} catch (IOException e)
			{				
				e.printStackTrace();
				// A file that cannot be opened leaves the stream null in the same way.
				csvFileWriter = null;
			}
		} else
		{
			csvFileWriter = null;
		}
	}

	
	
	/**
	 * Removes every occurrence of each everywhereChar character, then strips leading characters
	 * while the first one is in firstChar. With firstChar "=+", the value "+=x" loses both leading
	 * characters. The final trim catches spaces exposed by the stripping. Null gives "".
	 */
	public String removeRestrictedChars(String value,String firstChar,String everywhereChar, boolean trim)
	{
		if (value==null)return "";
		if (trim)
		{
			value=value.trim();
		}
		for (int i = 0; i < everywhereChar.length(); i++)
		{			
			value=(value.replace(everywhereChar.substring(i,i+1),""));
		}
		char currentFirstChar;
		if (value!=null)
		for (int i=0; i<firstChar.length() && !(value.equals("")); ++i)
		{
			currentFirstChar=firstChar.charAt(i);
			if (value.charAt(0)==currentFirstChar)
			{
				// restart with the first restricted char after the increment
				i=-1;
				value=(value.substring(1));				
			}
		}
		return trim ? value.trim() : value;
	}
	private final byte comma=(byte) ',';
	private final byte newLine=(byte) '\n' ;
	public void addMemberToCSVString(String memberName)
	{
		memberName = removeRestrictedChars(memberName, restrictedFirstChar, restrictedEverywhereChar, trim);
		// Only values holding a comma or a line break are quoted, and quotes are escaped only
		// inside such values.
		if (memberName.contains(",") || memberName.contains("\n")
				|| memberName.contains("\r"))
		{
			if (memberName.contains("\""))
			{
				if (doubleQuoteAsBackSlashDoubleQuotes)
				{
					memberName = (memberName.replaceAll("\"",
							"\"\""));
				} else
				{
					memberName = (memberName.replace("\"",
								"\\\""));
				}
			}
			memberName=("\"".concat(memberName.concat("\"")));
		}
		if (startOfRow)
			csvLine.append(memberName);
		else
			csvLine.append(",").append(memberName);
		startOfRow = false;
	}
	
	public void writeBuffer()
	{
		try
		{
			// addToBuffer calls this only once all 16 KB are filled, so the whole array is
			// written.
			csvFileWriter.write(buffer);
			nextFreeLoc = 0;
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	void addToBuffer(byte[] bytes)
	{
		for (byte b: bytes)
		{
			if (nextFreeLoc == buffer.length)
				writeBuffer();
			buffer[nextFreeLoc++] = b;
		}
	}
	
	void addToBuffer(byte start, byte[] bytes)
	{
		if (nextFreeLoc == buffer.length)
			writeBuffer();
		buffer[nextFreeLoc++] = start;
		for (byte b: bytes)
		{
			if (nextFreeLoc == buffer.length)
				writeBuffer();
			buffer[nextFreeLoc++] = b;
		}
	}
	
	void addToBuffer(byte b)
	{
		if (nextFreeLoc == buffer.length)
			writeBuffer();
		buffer[nextFreeLoc++] = b;
	}

	
	/**
	 * Removes the collected lines before the given row from the buffer and stops collecting.
	 * @param row
	 */
	public void removeUntilLine (int row)
	{
	    if (row>0 && colectLines) {
		// With eol [4, 9, 15] and row 2, the first 9 characters go and eol becomes [6].
		int cut = eol.get(row-1);
		csvLine.delete(0,cut);
		// The lines left keep their ends, moved back by what was cut.
		eol.subList(0, row).clear();
		for (int i = 0; i < eol.size(); i++)
		    eol.set(i, eol.get(i) - cut);
	    }
	    // Collecting stops even when nothing is removed, so the next writeRow writes csvLine with
	    // every row still kept in it.
	    colectLines=false;
	}
	
	
	
	public void writeRow()
	{
		// Without an open stream only startOfRow is reset, and the row text stays in csvLine.
		startOfRow=true;
		if (csvFileWriter != null)
		{
		    if (!colectLines){
			try
			{		    
			    csvFileWriter.write((csvLine.append("\n").toString()).getBytes("UTF-8"));
			} catch (IOException e)
			{
			    e.printStackTrace();
			    // After a write failure the writer is closed and dropped, so later rows are not
			    // written.
			    try
			    {
				csvFileWriter.close();
			    } catch (IOException closeError)
			    {
				closeError.printStackTrace();
			    }
			    csvFileWriter=null;
			}
			// The row is cleared even when the write failed, and with it the collected line ends.
			csvLine.delete(0,csvLine.length());
			eol.clear();
		    }
		    else
		    {
			csvLine.append("\n");
			eol.add(csvLine.length());
		    }
		}
	}
	
	public void close()
	{
		if (csvFileWriter != null)
		{
			try
			{
				// Closing the BufferedOutputStream flushes it, so rows still in its buffer reach
				// the file only through this call.
				csvFileWriter.close();
			} catch (IOException e)
			{				
				e.printStackTrace();
				csvFileWriter = null;
			}
		}
		csvFileWriter = null;

	}

	public String getRestrictedFirstChar()
	{
		return restrictedFirstChar;
	}

	public void setRestrictedFirstChar(String restrictedFirstChar)
	{
		this.restrictedFirstChar = restrictedFirstChar;
	}

	public String getRestrictedEverywhereChar()
	{
		return restrictedEverywhereChar;
	}

	public void setRestrictedEverywhereChar(String restrictedEverywhereChar)
	{
		this.restrictedEverywhereChar = restrictedEverywhereChar;
	}

	public String getCsvFileName()
	{
		return csvFileName;
	}

	public boolean isDoubleQuoteAsBackSlashDoubleQuotes()
	{
		return doubleQuoteAsBackSlashDoubleQuotes;
	}

	public void setDoubleQuoteAsBackSlashDoubleQuotes(
			boolean doubleQuoteAsBackSlashDoubleQuotes)
	{
		this.doubleQuoteAsBackSlashDoubleQuotes = doubleQuoteAsBackSlashDoubleQuotes;
	}

	public boolean isTrim()
	{
		return trim;
	}

	public void setTrim(boolean trim)
	{
		this.trim = trim;
	}

	
	
	/**
	 * @return the csvLine
	 */
	public StringBuilder getCsvLine()
	{
	    // The builder itself is returned, so edits by the caller change the pending rows and can
	    // misalign eol.
	    return csvLine;
	}

	
	
	/**
	 * @param startOfRow the startOfRow to set
	 */
	public void setStartOfRow(boolean startOfRow)
	{
	    // Setting false makes the next member start with a comma.
	    this.startOfRow = startOfRow;
	}
	
}
