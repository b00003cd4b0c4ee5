/*
 * Checks NumberParser's static helpers: it parses decimal text with signs, thousands commas, a
 * bare leading point and exponents of either case and sign, it tests text with the predicates, and
 * it turns Excel column letters into a number.
 */
package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import oracle.essbase.excel.util.NumberParser;

import org.junit.Test;

public class NumberParserTest {

    @Test
    public void exponentsOfAnyLengthAndSignScaleTheMantissa() {
        assertEquals(1500.0, NumberParser.parseDouble("1.5E3"), 1e-9);
        // A delta of 1 leaves room for rounding at a magnitude of 10^12, while the results below
        // that are exactly representable are compared with a delta of 0.
        assertEquals(1.5e12, NumberParser.parseDouble("1.5E12"), 1);
        assertEquals(0.025, NumberParser.parseDouble("2.5e-2"), 1e-12);
        assertEquals(-150000.0, NumberParser.parseDouble("-15E4"), 1e-9);
        assertEquals(1234.5, NumberParser.parseDouble("1,234.5"), 1e-9);
        assertEquals(100000.0, NumberParser.parseDouble("1e5"), 0);
        assertEquals(0.5, NumberParser.parseDouble(".5"), 0);
        assertEquals(-0.5, NumberParser.parseDouble("-.5"), 0);
        assertEquals(0.0, NumberParser.parseDouble("0E5"), 0);
    }

    @Test
    public void predicatesNeedDigitsAndRejectText() {
        assertFalse(NumberParser.isNumber("."));
        assertFalse(NumberParser.isNumber("e"));
        assertFalse(NumberParser.isNumber(". "));
        // A sign, a thousands comma, a decimal point, an exponent and a trailing space are all
        // accepted together in one text.
        assertTrue(NumberParser.isNumber("-1,234.5e3 "));
        assertFalse(NumberParser.isLong("-"));
        assertTrue(NumberParser.isLong("-12"));
        assertFalse(NumberParser.isNumericNonKey("abc"));
        // The word Infinity passes even though it has no digit.
        assertTrue(NumberParser.isNumericNonKey("Infinity"));
        // The two texts differ only at the seventeenth significant digit.
        assertTrue(NumberParser.arePracticallyEqual("1.23", "1.2300000000000002"));
    }

    @Test
    public void columnLettersReadInBase26() {
        // Letters read as base 26 with A=1, so AB is 1*26+2 = 28, and one less for a zero-based
        // column gives 27; the row digits 7 play no part.
        assertEquals(27, NumberParser.stringToExcelColumnNumber("AB7"));
        assertEquals(26 * 26 + 2 * 26 + 3 - 1, NumberParser.stringToExcelColumnNumber("ABC1"));
    }
}
