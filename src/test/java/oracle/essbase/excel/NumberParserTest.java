package oracle.essbase.excel;

import static org.junit.Assert.assertEquals;

import oracle.essbase.excel.util.NumberParser;

import org.junit.Test;

public class NumberParserTest {

    @Test
    public void exponentsOfAnyLengthAndSignScaleTheMantissa() {
        assertEquals(1500.0, NumberParser.parseDouble("1.5E3"), 1e-9);
        assertEquals(1.5e12, NumberParser.parseDouble("1.5E12"), 1);
        assertEquals(0.025, NumberParser.parseDouble("2.5e-2"), 1e-12);
        assertEquals(-150000.0, NumberParser.parseDouble("-15E4"), 1e-9);
        assertEquals(1234.5, NumberParser.parseDouble("1,234.5"), 1e-9);
        assertEquals(100000.0, NumberParser.parseDouble("1e5"), 0);
        assertEquals(0.5, NumberParser.parseDouble(".5"), 0);
        assertEquals(-0.5, NumberParser.parseDouble("-.5"), 0);
    }
}
