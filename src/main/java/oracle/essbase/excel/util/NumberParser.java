/*
 * Converts and classifies numeric text, and turns spreadsheet-style cell references into column
 * and row numbers. Each check walks the characters once through a switch, skipping commas and
 * treating one 'e' or 'E' as the start of an exponent. The checks differ in which signs, points
 * and zeros they accept. The methods share no state apart from the two column constants.
 */
package oracle.essbase.excel.util;

public class NumberParser
{
  /**
   * Commas and '+' are skipped, and any '-' makes the part being read negative wherever it stands.
   * A second point, a second marker, or a marker with no digit before it gives NaN. An empty
   * string gives 0.0.
   */
  public static double parseDouble(String s)
  {
    long digits = 0;
    int sign = 1;
    char[] cs = s.toCharArray();
    int intDigits = 0;
    int fracPos = -1;
    // MIN_VALUE marks that no exponent marker has been seen yet, so a zero mantissa still counts.
    long exponent = Long.MIN_VALUE;
    double result;

    loop:
    for (char c: cs)
    {
      switch (c)
      {
        case '-':
          sign = -1;
          break;
        case '+':
          break;
        case ',':
          break;
        case '.':
          if (fracPos != -1)
            return Double.NaN;
          fracPos = intDigits;
          break;
        case 'e':
        case 'E':
          if (intDigits != 0 && exponent == Long.MIN_VALUE)
          {
            // digits read so far become the mantissa, the rest is the exponent; fracPos now
            // counts the mantissa's digits after the point
            exponent = digits * sign;
            // Example "1.25e2": at the marker digits is 125, intDigits 3 and fracPos 1, so the
            // mantissa is 125 with 2 places after the point; without a point the count is 0.
            fracPos = intDigits - (fracPos == -1 ? intDigits : fracPos);
            digits = 0;
            sign = 1;
            continue loop;
          }
          else
            return Double.NaN;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          digits = digits * 10 + (c - '0');
          intDigits++;
          break;
        default:
          // Any other character ends the hand-made parse. Three exact spellings map to the
          // infinities and NaN, and the rest goes to Double.parseDouble, which throws
          // NumberFormatException for text it cannot read.
          if (s.equals("Infinity"))
            return Double.POSITIVE_INFINITY;
          if (s.equals("-Infinity"))
            return Double.NEGATIVE_INFINITY;
          if (s.equals("Nan"))
            return Double.NaN;
          
          return Double.parseDouble(s);
      }
    }
    if (exponent != Long.MIN_VALUE)
    {
      // A whole power of ten is exact, so the mantissa is multiplied or divided by it.
      long power = digits * sign - fracPos;
      result = power < 0 ? exponent / Math.pow(10, -power) : exponent * Math.pow(10, power);
    }
    else if (fracPos != -1)
    {
      // For "12.5", digits 125, intDigits 3 and fracPos 2 give 125 / 10^1 = 12.5.
      result = (digits * sign) / Math.pow(10, intDigits - fracPos);
    }
    else
    {
      result = (digits * sign);
    }

    return result;
  }

  /**
   * Accepts text made of digits, commas, points, signs and one exponent marker after a digit.
   * Unlike parseDouble it has no fallback for other text, and an empty string passes because
   * nothing rejects it.
   */
  public static boolean isNumeric(String s)
  {
    boolean containsDigit = false;
    int digits = 0, sign = -1;
    char[] cs = s.toCharArray();
    int fracPos = 0;
    long exponent = 0;

    loop:
    for (char c: cs)
    {
      switch (c)
      {
        case '+':
        case '-':
          // at most two signs (mantissa and exponent), never after a digit
          if (sign++ > 0)
            return false;
          if (containsDigit)
            return false;
          break;
        case '.':
          if (fracPos != 0)
            return false;
          fracPos = digits;
          break;
        case 'E':
        case 'e':
          if (digits != 0 && exponent == 0)
          {
            exponent = 1;
            // Clearing containsDigit lets the exponent carry its own sign, as in "1e-5".
            containsDigit = false;
            continue loop;
          }
          else
            return false;
        case ',':
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          containsDigit = true;
          digits++;
          break;
        case 'I':
          if (!containsDigit
              && ((sign == 0 && s.equals("Infinity")) || (sign == 1 && s.equals("-Infinity"))))
          {
            return true;
          }
        default:
          return false;
      }
    }
    return true;
  }

  /**
   * True only for text with a point, or for exactly "Infinity" or "-Infinity": "1.5" passes and
   * "15" does not. Up to two signs are allowed.
   */
  public static boolean isFloat(String instring)
  {
    long digits = 0, exNumber = 0;
    int isPositive = 1, intDigits = 0, sigCount = 0;
    int fracPos = -1;
    char[] cs = instring.toCharArray();

    loop:
    for (char c: cs)
    {
      switch (c)
      {
        case '+':
        case '-':
          if (c == '-')
            isPositive = -1;
          if (sigCount++ > 1)
            return false;
          // the sign is counted like a digit
          digits = digits * 10 + (c - '0');
          intDigits++;
          break;
        case '.':
          if (fracPos != -1)
            return false;
          fracPos = intDigits;
          break;
        case 'e':
        case 'E':
          if (intDigits != 0 && exNumber == 0)
          {
            exNumber = digits * isPositive;
            digits = 0;
            isPositive = 1;
            continue loop;
          }
          else
            return false;
        case ',':
        // Zeros are skipped like commas and never counted, so "0e5" is rejected because its marker
        // has no counted digit before it.
        case '0':
          break;
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          digits = digits * 10 + (c - '0');
          intDigits++;
          break;
        default:
          if (!instring.equals("Infinity") && !instring.equals("-Infinity"))
            return false;
          else
            return true;
      }
    }

    return fracPos >= 0;

  }

  /**
   * True for an optional sign followed by at least one digit, with commas anywhere: "+1,000"
   * passes, while "1-" and "" do not. Digits raise sigCount too, so a sign after a digit fails
   * like a second sign.
   */
  public static boolean isLong(String instring)
  {
    char[] cs = instring.toCharArray();

    int sigCount = 0;

    long digits = 0, exNumber = 0;

    for (char c: cs)
    {
      switch (c)
      {
        case '+':
        case '-':
          if (sigCount++ > 0)
            return false;
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          sigCount++;
          digits++;
          break;
        case ',':
          break;
        default:
          return false;
      }
    }
    return digits > 0;
  }

  /**
   * Rejects other characters (unless the whole text is "Infinity" or "-Infinity") and some
   * misplaced points and markers. Beyond that it fails only a plain integer with too many digits.
   */
  public static boolean isNumericNonKey(String instring)
  {
    int isPositive = 1;
    int digits = 0;

    long digitsValue = 0, exNumber = 0;

    int intDigits = 0, fracPos = 0;
    char[] cs = instring.toCharArray();

    loop:
    for (char c: cs)
    {
      switch (c)
      {
        case '-':
          isPositive = -1;
          break;
        case '+':
          break;
        case 'e':
        case 'E':
          if (intDigits != 0 && exNumber == 0)
          {
            exNumber = digitsValue * isPositive;
            digitsValue = 0;
            isPositive = 1;
            continue loop;
          }
          else
            return false;
        case '.':
          if (fracPos != 0)
            return false;
          fracPos = intDigits;
          break;
        case ',':
          break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          // digits counts every digit for the final size check: "12345678901234567890" has 20 and
          // fails, while with a leading '-' the limit is 20 and it passes.
          digits++;
          digitsValue = digitsValue * 10 + (c - '0');
          intDigits++;
          break;
        default:
          // For the infinity spellings the switch ends without a return, so each letter passes and
          // the method returns true.
          if (!instring.equals("Infinity") && !instring.equals("-Infinity"))
            return false;
      }

    }

    // too many digits for a long integer
    if (digits > ((isPositive == 1) ? 19 : 20) && exNumber == 0 && fracPos == 0)
      return false;
    else
      return true;
  }

  /**
   * True for a sign or a decimal digit; the second-character check below accepts digits only.
   */
  public static boolean canCharBeFirstInNumericString(char next)
  {
    switch (next)
    {
      case '-':
      case '+':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return true;
      default:
        return false;
    }
  }

  public static boolean canCharBeSecondInNumericString(char second)
  {
    switch (second)
    {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return true;
      default:
        return false;
    }
  }
  /**
   * With base 26 and offset 64, 'A' (code 65) maps to 1 and 'Z' to 26.
   */
  static int base = 26;
  static int baseOffset = 64;

  /**
   * Reads the leading letters as a base-26 number with digits 1 to 26, stops at the first
   * character below 'A', and returns the result zero-based. For "AB12", A gives 1, B gives 1 * 26
   * + 2 = 28, and '1' stops the loop, so the result is 27. An empty string gives -1.
   */
  public static int stringToExcelColumnNumber(String column)
  {
    int sum = 0;
    char[] cs = column.toCharArray();
    for (char c: cs)
    {
      if (c < 'A')
        break;
      sum = sum * base + (c - baseOffset);
    }
    return sum - 1;
  }
  
  /**
   * Null, empty, a lone sign or a string without a digit before its end or exponent marker gives
   * false. Accepted are a leading sign, commas, one '.', one
   * exponent marker with its own sign, leading spaces (only without a sign) and trailing spaces.
   */
  public static boolean isNumber (String req)
  {
    if (req==null) return false;
    int len=req.length();
    if (len==0) return false;
	
    int startPosition=0;
    if (req.charAt(0)=='-' || req.charAt(0)=='+')
    {
      if (len==1) return false;
      startPosition=1;
    }
	
    int lastCommaPos=-1;
    int dot=-1;
    int epos=-2;
    // possibleSpace is the index of the last accepted space; starting at -1 lets spaces from index
    // 0 form a leading run.
    int possibleSpace=-1;
    boolean wasPossibleSpace=false;
    boolean digit=false;
    char c;
	
    for (int i=startPosition; i<len; ++i)
    {
      c=req.charAt(i);
      if (c>'/' && c<':')
      {
        digit=true;
        continue;
      }
      switch (c)
      {
        case ' ': 
          // A space next to the last accepted one extends the run, and a space on the last index
          // returns the digit result, so trailing spaces pass. Any other space sets
          // wasPossibleSpace, which fails the text unless only spaces follow: "1 2" gives false
          // and "1  " gives true.
          if (i==possibleSpace+1)
          {
            if (i+1==len) return digit;
            possibleSpace=i;
          }
          else if (!wasPossibleSpace)
          {
            if (i+1==len) return digit;
            wasPossibleSpace=true;
            possibleSpace=i;
          }
          else
            return false;
          break;
        case '+':
        case '-':
          // a sign is only allowed right after the exponent marker
          if (i-epos==1) 
            break;
        default:
          return false;
        case 'E':
        case 'e':
          if (epos==-2 && digit)
          {
            // A comma three places back means a two-digit group, so "1,23e5" is rejected and
            // "1,234e5" passes.
            if (lastCommaPos!=-1 && dot==-1 && (i-lastCommaPos)==3)
              return false;
            epos=i;
          }
          else
            return false;
          break;
        case ',':
          // thousands separators must be three digits apart
          if (lastCommaPos==-1 || i-lastCommaPos==4)
          {
            // "1,234,567" has commas at 1 and 5 and passes; "1,23,4" fails at its second comma.
            lastCommaPos=i;
          }
          else return false;
          break;
        case '.':
          // Only one point is allowed, none in the exponent, and not right after a two-digit group
          // as in "1,23.5".
          if (dot==-1 && epos==-2)
            if (lastCommaPos!=-1 && (i-lastCommaPos)==3)
              return false;
            else
              dot=i;
          else
            return false;
      }
    }
    return
      !wasPossibleSpace && digit;
  }
  /**
   * Parses the text from the first character below 'A'; if that fails, the next such position is
   * tried, and -1 means none parsed. For "$A$1" the tries are "$A$1", "$1" and "1", giving 1.
   */
  public static int stringToExcelRowNumber(String cellReference)
  {		
    int pos=0;
    for (char c: cellReference.toCharArray())
    {
      ++pos;
      if (c < 'A')
      {
        try
        {
          return Integer.valueOf(cellReference.substring(pos-1));
        }
        catch (NumberFormatException nfe) {};
      }
    }
    return -1;
  }
  /**
   * True for equal strings. It is also true when the shorter string starts with a digit or '-' and
   * the longer one is at least five characters longer and contains a point. In that case the
   * longer string must repeat one character from the shorter string's length up to its
   * second-to-last index. For "0.5" and "0.50000001", index 3 holds '0', the longer starts with
   * "0.5", and indexes 3 to 8 are all '0', so the result is true.
   */
  public static boolean arePracticallyEqual(String first, String second)
  {
    if (first==null || second==null)
    {
      return false;
    }
    if (first.equals(second))
    {
      return true;
    }    
    int firstLength=first.length(), secondLength=second.length();
    if (firstLength-secondLength>-5 && firstLength-secondLength<5)
    {
      return false;
    }
    String longer, shorter;
    int longerLength, shorterLength;
    char[] longerChars, shorterChars;    
    int i;
    if (firstLength-secondLength<0)
    {
      longer=second;
      shorter=first;
      longerLength=secondLength;
      shorterLength=firstLength;
    }
    else
    {
      longer=first;
      shorter=second;
      longerLength=firstLength;
      shorterLength=secondLength;
    }
    shorterChars=shorter.toCharArray();
    longerChars=longer.toCharArray();
    if ((shorterChars[0]<'0' || shorterChars[0]>'9') && !(shorterChars[0]=='-'))
     return false;
    if (!longer.contains("."))
      return false;
    char c=longerChars[shorterLength];
    // The second case lets the shorter string's last character differ, provided the repeated
    // character is not '9'.
    if ((c=='0' && longer.startsWith(shorter)) || (c!='9' && shorterLength>0 && longer.startsWith(shorter.substring(0,shorterLength-1))))
    {
      for (i=shorterLength; i<longerLength-1; ++i)
      {
        if (c!=longerChars[i])
          return false;
      }
      return true;
    }
    return false;
  }
  

}
