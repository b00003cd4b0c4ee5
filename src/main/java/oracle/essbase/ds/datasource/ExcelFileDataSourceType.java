package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data source from excel files
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExcelFileDataSourceType")
@XmlRootElement(name = "ExcelFileDataSourceType")
@XmlSeeAlso(TemplateDataSourceType.class)
public class ExcelFileDataSourceType
    extends DataSourceType {

    /**
     * Row positions are Long, and only startRow gets a default.
     */
    @XmlAttribute(name = "startRow")
    protected Long startRow;

    @XmlAttribute(name = "endRow", required = true)
    protected Long endRow;

    @XmlAttribute(name = "sheet", required = true)
    protected String sheet;

    @XmlAttribute(name = "headerRow")
    protected Long headerRow;

    @XmlAttribute(name = "skipHiddenRows")
    protected Boolean skipHiddenRows;

    /**
     * Gets the value of the startRow property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    public Long getStartRow() {
        // An absent startRow reads as 1.
        if (startRow == null) {
            return 1L;
        } else {
            return startRow;
        }
    }

    /**
     * Sets the value of the startRow property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setStartRow(Long value) {
        this.startRow = value;
    }

    /**
     * Gets the value of the endRow property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    public Long getEndRow() {
        // Required in XML, but returns null when unset on objects built in code.
        return endRow;
    }

    /**
     * Sets the value of the endRow property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setEndRow(Long value) {
        this.endRow = value;
    }

    /**
     * Gets the value of the sheet property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSheet() {
        return sheet;
    }

    /**
     * Sets the value of the sheet property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSheet(String value) {
        this.sheet = value;
    }

    public Long getHeaderRow() {
        // Has no default; null when the attribute is absent.
        return headerRow;
    }

    public void setHeaderRow(Long headerRow) {
        this.headerRow = headerRow;
    }

    /**
     * Gets the value of the skipHiddenRows property.
     */
    public boolean isSkipHiddenRows() {
        // An absent attribute reads as true, so hidden rows are skipped unless the attribute is
        // explicitly false.
        if (this.skipHiddenRows == null) {
            return true;
        } else {
            return this.skipHiddenRows;
        }
    }

    /**
     * Sets the value of the skipHiddenRows property.
     */
    public void setSkipHiddenRows(Boolean value) {
        this.skipHiddenRows = value;
    }

}
