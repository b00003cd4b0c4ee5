/*
 * Holds one spreadsheet or delimited-text cell as a string value, with a type tag, column index,
 * date flag and style data, and answers typed reads from that string. One constructor infers
 * NUMERIC or STRING through NumberParser; the other two take the type as given. Numeric reads and
 * isInteger parse the stored string on each call, so later setValue or setCellNumericStyle calls
 * change their answers.
 */
package oracle.essbase.excel.reader;

import java.util.regex.Pattern;

import oracle.essbase.excel.util.NumberParser;

public class ExcelReaderCell
{
    public enum ERCellType {
        BLANK,
        STRING,
        NUMERIC,
        BOOLEAN
    }

    //
    // instance variables
    //
    public ERCellType type = ERCellType.BLANK;
    /**
     * Kept non-null because getBooleanCellValue, isInteger and the cleaning helpers call methods
     * on it directly.
     */
    private String value = "";    // *** never initialize to null ***
    /**
     * -1 means no numeric style has been set; isInteger treats -1 and any positive value as a cue
     * to strip display characters before parsing.
     */
    private short cellNumericStyle = -1;    // see CellStyle from Apache POI for style values
    private int index = 0;
    private boolean isDateFormat = false;
    private int styleIndex = 0;

    //
    // constructor
    //
    public ExcelReaderCell(ERCellType theType,
                           String theValue,
                           int theIndex,
                           boolean theIsDateFormat)
    {
        super();
        type = theType;
        value = theValue;
        index = theIndex;
        isDateFormat = theIsDateFormat;
    }

    public ExcelReaderCell(String theValue,
                           int theIndex,
                           boolean theIsDateFormat)
    {
        super();
        // Text that NumberParser accepts becomes NUMERIC and anything else becomes STRING; this
        // constructor never yields BLANK.
        if (NumberParser.isNumber(theValue))
            type = ERCellType.NUMERIC;
        else
            type = ERCellType.STRING;
        value = theValue;
        index = theIndex;
        isDateFormat = theIsDateFormat;
    }

    public ExcelReaderCell(ERCellType theType,
                           String theValue,
                           int theIndex,
                           boolean theIsDateFormat,
                           int theStyleIndex)
    {
        super();
        type = theType;
        value = theValue;
        index = theIndex;
        isDateFormat = theIsDateFormat;
        styleIndex = theStyleIndex;
    }

    //
    // getter and setter methods
    //
    public String getValue()
    {
        return value;
    }
    public String getStringCellValue()
    {
        return value;
    }
    public boolean getBooleanCellValue()
    {
        // Only a case-insensitive "true" gives true; "yes", "1" and an empty value all give false.
        if (value.toLowerCase().equals("true"))
            return true;
        return false;
    }
    public double getNumericCellValue()
    {
        // Text promoted to NUMERIC may hold group commas, as "1,234" does.
        return NumberParser.parseDouble(value);
    }
    public int getColumnIndex()
    {
        return index;
    }
    public int getStyleIndex()
    {
        return styleIndex;
    }
    public boolean isCellDateFormatted()
    {
        return isDateFormat;
    }
    public ERCellType getCellType()
    {
        return type;
    }
    public String toString()
    {
        return value;
    }
    public boolean isInteger()
    {
        if (type != ERCellType.NUMERIC)
            return false;

        // With a decimal point present, only zeros may follow it: "12.000" and "12." count as
        // integers, while "12.5" and "1.0e3" do not.
        int ix = value.indexOf('.');
        if (ix >= 0)
        {
            ix++;
            while (ix < value.length())
            {
                char ch = value.charAt(ix);
                if (ch != '0')
                    return false;
                ix++;
            }
            return true;
        }
        String tmpValue = value;
        // Without a point, display characters are stripped first when the style is unset or
        // positive and the cell is not a date. So "1,234" becomes "1234", which parses to 1234.0,
        // a whole number. With style 0 the raw "1,234" fails to parse, and the result is false.
        if (isCustomNumeric() || cellNumericStyle == -1)
        {
            if (!isDateFormat)
                tmpValue = getCleanNumericDisplayValue();
        }
        if (tmpValue != null && !tmpValue.equals(""))
        {
            Double dblVal = null;
            try {
                dblVal = Double.valueOf(tmpValue);
            } catch (Exception e) {
                return false;
            }
            if (dblVal == Math.round(dblVal))
                return true;
            return false;
        }

        return false;
    }

    /**
     * is string really a double
     *
     */
    static boolean isNumeric (String n) {
        // True exactly when Double.parseDouble accepts the text, so "1,234" gives false while
        // "1e3" gives true.
        try {
             Double.parseDouble(n);
             return true;
        } catch (NumberFormatException e) {
          /* you should know n is not a numeric value. */
            return false;
        }
    }

    static Pattern DOUBLE = Pattern.compile( "^[-+]?[0-9]+(,[0-9][0-9][0-9])*([\\.][0-9]+)?([eE][+-]?[0-9]+)?$" );
    public static boolean isStringActuallyNumeric (String value)
    {
        return NumberParser.isNumber(value);
    }
    
    /**
     * get Cell Numeric Style (see values in org.apache.poi.ss.usermodel.CellStyle)
     * @return cellNumericStyle
     */
	public short getCellNumericStyle() {
		return cellNumericStyle;
	}

	/**
	 * set Cell Numeric Style (see values in org.apache.poi.ss.usermodel.CellStyle)
	 * @param cellNumericStyle the cellNumericStyle to set
	 */
	public void setCellNumericStyle(short cellNumericStyle) {
		this.cellNumericStyle = cellNumericStyle;
	}

	public boolean isCurrency() {
		return (cellNumericStyle == 2);
	}

	public boolean isCustomNumeric() {
		// Only NUMERIC cells with a positive style count; unset (-1) and 0 both give false.
		if (type == ERCellType.NUMERIC && cellNumericStyle > 0)
			return true;
		return false;
	}

	public void setIsDateFormat(boolean dateFormat) {
		isDateFormat = dateFormat;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Keeps only digits and '.' from the first len characters, so "$1,234.50" becomes "1234.50"
	 * and "-5" becomes "5". A len larger than the value's length throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getCleanNumericDisplayValue(int len)
	{
		StringBuilder cleanedUpValue = new StringBuilder();
		String acceptableChars = "0123456789.";
		for (int i = 0; i < len; i++)
		{
			char ch = value.charAt(i);
			if (acceptableChars.indexOf(ch) >= 0)
				cleanedUpValue.append(ch);
		}
		return cleanedUpValue.toString();
	}

	public String getCleanNumericDisplayValue() {
		return getCleanNumericDisplayValue(value.length());
	}
}
