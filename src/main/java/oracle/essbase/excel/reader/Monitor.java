/*
 * Takes whole-megabyte snapshots of the JVM's total heap at phase boundaries and keeps them in
 * static fields shared by the whole process. Callers set the start time, file name and sheet
 * count, then call startSST, endSST, endParse and endAnalyze in that order, and finally
 * addEntryToMonFile, which turns the differences between snapshots into one CSV line.
 */
package oracle.essbase.excel.reader;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

// Tracks memory use and elapsed time, and appends an entry to the file named by the MONITOR_FILE_PATH environment variable if it is set
public class Monitor {
	private static long memStartSST;
	private static long memEndSST;
	private static long memEndParse;
	private static String excelFileName;
	private static int numOfSheets;
	private static long memEndAnalyze;
	private static long startTime;
	public static void memSize(String label)
	{
		
		print(label + " [Current: " + Runtime.getRuntime().totalMemory()/1024/1024 + " MB ] [Free:" + Runtime.getRuntime().freeMemory()/1024/1024 + " MB ]");

		return;
	}
	public Monitor()
	{
		
	}
	public static void setStartTime()
	{
		startTime=System.nanoTime()/1000000000;
	}
	public static void setExcelFileName(String name)
	{
		excelFileName=name;
	}
	public static void startSST()
	{
		memStartSST=Runtime.getRuntime().totalMemory()/1024/1024;
	}
	public static void endSST()
	{
		memEndSST=Runtime.getRuntime().totalMemory()/1024/1024;
	}
	public static void endParse()
	{
		memEndParse=Runtime.getRuntime().totalMemory()/1024/1024;
	}
	public static void endAnalyze()
	{
		memEndAnalyze=Runtime.getRuntime().totalMemory()/1024/1024;
	}
	public static void addEntryToMonFile() throws FileNotFoundException
	{
		String monitorFilePath = System.getenv("MONITOR_FILE_PATH");
		// Any failure here is swallowed, so a monitoring problem does not reach the caller. This
		// includes a file name that was never set.
		try {
			if(monitorFilePath!=null)
			{
				String filename = Paths.get(excelFileName).getFileName().toString();
				// Both readings are truncated to whole seconds, so going from 12.9 s to 14.1 s
				// reports 14 - 12 = 2.
				long timeElapsed=System.nanoTime()/1000000000-startTime;
				long memAnalyze=0;
				// Only the analysis delta is clamped at zero: 300 MB after parse and 280 MB after
				// analysis gives 0. The SST and parse deltas can go negative.
				if(memEndAnalyze-memEndParse<0)
				{
					memAnalyze=0;
				}
				else
				{
					memAnalyze=memEndAnalyze-memEndParse;
				}
				
				// Columns are the file name without directories, the sheet count, the seconds, and
				// then the MB added during SST, parse and analysis.
				String memoryEntry = filename + ","+numOfSheets+","+timeElapsed+","+(memEndSST-memStartSST) + "," + (memEndParse-memEndSST)+","+ memAnalyze +"\n";
				
				// CREATE makes the file on first use, and APPEND adds one line per call after
				// that.
				StandardOpenOption[] optionsArray = {StandardOpenOption.APPEND, StandardOpenOption.CREATE};
				Files.write(Paths.get(monitorFilePath), memoryEntry.getBytes(), optionsArray);
			}
		}
		catch(Exception e)
		{
			
		}
		return;
		
	}
	private static void print(String str)
	{
		return;
	}
	public static int getNumOfSheets() {
		return numOfSheets;
	}
	public static void setNumOfSheets(int numOfSheets) {
		Monitor.numOfSheets = numOfSheets;
	}
	
}
