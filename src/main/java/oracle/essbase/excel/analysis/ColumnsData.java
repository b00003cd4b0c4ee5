/*
 * Holds one spreadsheet column's Essbase role in two copies: the orig fields as first detected and
 * the custom fields as later edited. Every constructor that fills the fields copies each orig
 * value into its custom twin, so a fresh object reports no change from wasChanged until a custom
 * setter moves a value away from its original. The Excel column name and 1-based number sit beside
 * these; getExcelColumnIndex turns the number into a column letter. Column types can also be read
 * and written as their display strings through EssbaseColumnType.
 */
package oracle.essbase.excel.analysis;

import org.apache.poi.ss.util.CellReference;

public class ColumnsData {

    private int startColumnId;

    /**
     * The orig group is set only at construction or through its own setters; the custom group
     * starts equal to it and is what later edits change.
     */
    private String origColumnName;
    private EssbaseColumnType origColType;
    private int origBaseDimensionId;
    private int origDimensionLevele;

    private String origDimensionName;
    private boolean origMeasureSumDuplicate;

    private String customColumnName;
    private EssbaseColumnType customColType;
    private int customBaseDimensionId;
    private int customDimensionLevele;

    private String customDimensionName;
    private boolean customMeasureSumDuplicate;
    private String excelColumnName;
    private int excelColumnNumber;

    public ColumnsData() {
    }

    /**
     * Dimension level starts at 0 and both measure-sum-duplicate flags stay at their default
     * false.
     */
    public ColumnsData(int startColumnId, String origColumnName,
                       EssbaseColumnType origColType, int origBaseDimensionId,
                       String origDimensionName, String excelColumnName, int excelColumnNumber) {
        super();
        this.startColumnId = startColumnId;

        this.origColumnName = origColumnName;
        this.origColType = origColType;
        this.origBaseDimensionId = origBaseDimensionId;
        this.setOrigDimensionLevele(0);
        this.origDimensionName = origDimensionName;

        this.customColumnName = origColumnName;
        this.customColType = origColType;
        this.customBaseDimensionId = origBaseDimensionId;
        this.setCustomDimensionLevele(0);
        this.customDimensionName = origDimensionName;
        this.excelColumnName = excelColumnName;
        this.excelColumnNumber = excelColumnNumber;
    }

    /**
     * Same as the constructor above, except that both measure-sum-duplicate flags take the given
     * value.
     */
    public ColumnsData(int startColumnId, String origColumnName,
                       EssbaseColumnType origColType, int origBaseDimensionId,
                       String origDimensionName, boolean measureSumDuplicate, String excelColumnName, int excelColumnNumber) {
        super();
        this.startColumnId = startColumnId;

        this.origColumnName = origColumnName;
        this.origColType = origColType;
        this.origBaseDimensionId = origBaseDimensionId;

        this.setOrigDimensionLevele(0);
        this.origDimensionName = origDimensionName;

        this.customColumnName = origColumnName;
        this.customColType = origColType;
        this.customBaseDimensionId = origBaseDimensionId;
        this.setCustomDimensionLevele(0);
        this.customDimensionName = origDimensionName;
        this.excelColumnName = excelColumnName;
        this.excelColumnNumber = excelColumnNumber;

        // setOrigMeasureSumDuplicate returns its argument, so this one line stores the same flag
        // in the orig and custom fields.
        setCustomMeasureSumDuplicate(setOrigMeasureSumDuplicate(measureSumDuplicate));
    }


    /**
     * Takes an explicit dimension level for both copies, while both measure-sum-duplicate flags
     * keep the default false.
     */
    public ColumnsData(int startColumnId, String origColumnName,
                       EssbaseColumnType origColType, int origBaseDimensionId, int dimensionLevele,
                       String origDimensionName, String excelColumnName, int excelColumnNumber) {
        super();
        this.startColumnId = startColumnId;

        this.origColumnName = origColumnName;
        this.origColType = origColType;
        this.origBaseDimensionId = origBaseDimensionId;
        this.setOrigDimensionLevele(dimensionLevele);
        this.origDimensionName = origDimensionName;

        this.customColumnName = origColumnName;
        this.customColType = origColType;
        this.customBaseDimensionId = origBaseDimensionId;
        this.setCustomDimensionLevele(dimensionLevele);
        this.customDimensionName = origDimensionName;
        this.excelColumnName = excelColumnName;
        this.excelColumnNumber = excelColumnNumber;

    }


    public ColumnsData(int startColumnId, String origColumnName,
                       EssbaseColumnType origColType, int origBaseDimensionId, int dimensionLevele,
                       String origDimensionName, boolean measureSumDuplicate, String excelColumnName, int excelColumnNumber) {
    }



    public void setStartColumnId(int startColumnId) {
        this.startColumnId = startColumnId;
    }

    public int getStartColumnId() {
        return startColumnId;
    }


    public void setOrigColumnName(String origColumnName) {
        this.origColumnName = origColumnName;
    }

    public String getOrigColumnName() {
        return origColumnName;
    }

    public void setOrigColType(EssbaseColumnType origColType) {
        this.origColType = origColType;
    }

    public EssbaseColumnType getOrigColType() {
        return origColType;
    }

    public void setOrigBaseDimensionId(int origBaseDimensionId) {
        this.origBaseDimensionId = origBaseDimensionId;
    }

    public int getOrigBaseDimensionId() {
        return origBaseDimensionId;
    }

    public void setOrigDimensionName(String origDimensionName) {
        this.origDimensionName = origDimensionName;
    }

    public String getOrigDimensionName() {
        return origDimensionName;
    }

    public void setCustomColumnName(String customColumnName) {
        this.customColumnName = customColumnName;
    }

    public String getCustomColumnName() {
        return customColumnName;
    }

    public void setCustomColType(EssbaseColumnType customColType) {
        this.customColType = customColType;
    }

    public EssbaseColumnType getCustomColType() {
        return customColType;
    }

    public void setCustomBaseDimensionId(int customBaseDimensionId) {
        this.customBaseDimensionId = customBaseDimensionId;
    }

    public int getCustomBaseDimensionId() {
        return customBaseDimensionId;
    }

    public void setCustomDimensionName(String customDimensionName) {
        this.customDimensionName = customDimensionName;
    }

    public String getCustomDimensionName() {
        return customDimensionName;
    }

    public String getCustomColTypeValue() {
        //an unset type is reported as IGNORE
        if (customColType == null) {
            return EssbaseColumnType.IGNORE.getValue();
        }
        return customColType.getValue();
    }

    /**
     * fromValue matches case-insensitively, and null, empty or unmatched text becomes IGNORE, so
     * this never stores null; for example "measure" gives MEASURE and "Skip" gives IGNORE.
     */
    public void setCustomColTypeValue(String value) {
        this.customColType = EssbaseColumnType.fromValue(value);
    }

    public int getExcelColumnNumber() {
        return excelColumnNumber;
    }

    public void setExcelColumnNumber(int excelColumnNumber) {
        this.excelColumnNumber = excelColumnNumber;
    }

    public String getExcelColumnName() {
        return excelColumnName;
    }

    public void setExcelColumnName(String excelColumnName) {
        this.excelColumnName = excelColumnName;
    }

    /**
     * Example: excelColumnNumber 1 gives "A", 26 gives "Z" and 28 gives "AB".
     */
    public String getExcelColumnIndex() {
        // excelColumnNumber is 1-based, CellReference.convertNumToColString expects 0-based
        return CellReference.convertNumToColString(excelColumnNumber - 1);
    }

    public boolean isOrigMeasureSumDuplicate() {
        return origMeasureSumDuplicate;
    }

    /**
     * Returns the value it stored so that the call can be nested, as the second constructor does.
     */
    public boolean setOrigMeasureSumDuplicate(boolean origMeasureSumDuplicate) {
        this.origMeasureSumDuplicate = origMeasureSumDuplicate;
        return origMeasureSumDuplicate;
    }

    public boolean isCustomMeasureSumDuplicate() {
        return customMeasureSumDuplicate;
    }

    public void setCustomMeasureSumDuplicate(boolean customMeasureSumDuplicate) {
        this.customMeasureSumDuplicate = customMeasureSumDuplicate;
    }

    public int getOrigDimensionLevele() {
        return origDimensionLevele;
    }

    public void setOrigDimensionLevele(int origDimensionLevele) {
        this.origDimensionLevele = origDimensionLevele;
    }

    public int getCustomDimensionLevele() {
        return customDimensionLevele;
    }

    public void setCustomDimensionLevele(int customDimensionLevele) {
        this.customDimensionLevele = customDimensionLevele;
    }

    /**
     * True when any custom field differs from its orig twin, or whenever the custom type is
     * FORMULA, even if the original was FORMULA too. The custom column name is not compared, so a
     * rename alone does not count as a change. Types are compared by identity, while dimension
     * names are compared with equals.
     */
    public boolean wasChanged() {
        return origColType != customColType ||
               origBaseDimensionId != customBaseDimensionId ||
               origDimensionLevele != customDimensionLevele ||
               !origDimensionName.equals(customDimensionName) ||
                origMeasureSumDuplicate != customMeasureSumDuplicate
                || customColType == EssbaseColumnType.FORMULA;
    }


}
