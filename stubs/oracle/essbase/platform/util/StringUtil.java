/*
 * Stand-in for the string helper of the server platform this library runs in.
 */
package oracle.essbase.platform.util;

import java.util.Arrays;

public class StringUtil {

    private StringUtil() {
    }

    /** The values joined as one text, for log messages. */
    public static String convertToStringArray(Object[] values) {
        return Arrays.toString(values);
    }
}
