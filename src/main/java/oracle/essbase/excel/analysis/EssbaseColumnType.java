package oracle.essbase.excel.analysis;

/**
 * The role a column plays when the outline is built. value is the text form shared by getValue and
 * fromValue.
 */
public enum EssbaseColumnType {

    //Columns has been set to be used as Essbase Generations in the Outline.
    GENERATION("Generation"),
    //Columns has been set to be used as Essbase Attributes in the Outline.
    ATTRIBUTE("Attribute"),
    //Columns has been set to be used as Essbase Measures in the Outline.
    MEASURE("Measure"),
    //Columns has been set to be used as Essbase Alias in the Outline.
    ALIAS("Alias"),
    //Columns has been set to be used as Essbase UDA in the Outline.
    UDA("UDA"),
    //Columns has been set to fall back and be ignored to build the outline - do not include it.
    IGNORE("Skip"),
    //Column has been set to be computed as a formula.
    FORMULA("Formula");

    private String value;

    private EssbaseColumnType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive reverse of getValue. Null, empty or unrecognised text gives IGNORE.
     * IGNORE's own text is "Skip", so "Skip" and unknown strings map to the same constant.
     */
    public static EssbaseColumnType fromValue(String value) {
        if (value == null || value.isEmpty()) {
            return IGNORE;
        }

        if (value.equalsIgnoreCase(GENERATION.value)) {
            return GENERATION;
        }

        if (value.equalsIgnoreCase(ATTRIBUTE.value)) {
            return ATTRIBUTE;
        }

        if (value.equalsIgnoreCase(ALIAS.value)) {
            return ALIAS;
        }

        if (value.equalsIgnoreCase(UDA.value)) {
            return UDA;
        }

        if (value.equalsIgnoreCase(MEASURE.value)) {
            return MEASURE;
        }

        if (value.equalsIgnoreCase(FORMULA.value)) {
            return FORMULA;
        }
        return IGNORE;
    }

}
