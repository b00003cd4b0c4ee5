package oracle.essbase.ds.constants;

/**
 * ARRAY represents returning the result as array
 * CSV represents returning the result as CSV
 */

public enum ResultTypeEnum {
    /**
     * No text values of their own; name() is the only string form.
     */
    ARRAY, CSV
}
