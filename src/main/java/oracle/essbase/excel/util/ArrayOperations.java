package oracle.essbase.excel.util;

/**
 * Array helpers of the Excel analysis.
 */
public class ArrayOperations {

    private ArrayOperations() {
    }

    /**
     * Index of the largest value, the first one on a tie; -1 for a null or empty array.
     */
    public static int getIndexOfMax(int[] values) {
        int index = -1;
        for (int i = 0; values != null && i < values.length; i++) {
            if (index < 0 || values[i] > values[index]) {
                index = i;
            }
        }
        return index;
    }
}
