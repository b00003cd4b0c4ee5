package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data source for delimited files
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DelimitedFileDataSourceType")
@XmlRootElement(name = "DelimitedFileDataSourceType")
public class DelimitedFileDataSourceType
    extends FileDataSourceType {

    /**
     * The field is spelled delimeter, but the XML attribute it maps to is "delimiter".
     */
    @XmlAttribute(name = "delimiter")
    protected String delimeter;

    @XmlAttribute(name = "customDelimiter")
    protected String customDelimiter;

    /**
     * Gets the value of the delimeter property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDelimeter() {
        // An absent delimiter reads as the word "Comma", not a "," character.
        if (delimeter == null) {
            return "Comma";
        } else {
            return delimeter;
        }
    }

    /**
     * Sets the value of the delimeter property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDelimeter(String value) {
        this.delimeter = value;
    }

    /**
     * Gets the value of the customDelimiter property.
     *
     */
    public String getCustomDelimiter() {
        // Has no default; null when the attribute is absent.
        return customDelimiter;
    }

    /**
     * Sets the value of the customDelimiter property.
     *
     */
    public void setCustomDelimiter(String value) {
        this.customDelimiter = value;
    }

}
