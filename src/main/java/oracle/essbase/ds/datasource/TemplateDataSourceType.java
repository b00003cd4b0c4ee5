package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TemplateDataSourceType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TemplateDataSourceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.oracle.com/essbase/datasource}ExcelFileDataSourceType">
 *       &lt;sequence>
 *         &lt;element name="headers" type="{http://www.oracle.com/essbase/datasource}HeadersType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateDataSourceType", propOrder = {
    "headers"
})
public class TemplateDataSourceType
    extends ExcelFileDataSourceType
{

    // Required single element. Because this type extends ExcelFileDataSourceType, it is written
    // after the base type's content. A null value means the element was absent on input, and a
    // null value is simply omitted when marshalling despite required = true.
    @XmlElement(name = "headers", required = true)
    protected HeadersType headers;

    /**
     * Gets the value of the headers property.
     * 
     * @return
     *     possible object is
     *     {@link HeadersType }
     *     
     */
    public HeadersType getHeaders() {
        return headers;
    }

    /**
     * Sets the value of the headers property.
     * 
     * @param value
     *     allowed object is
     *     {@link HeadersType }
     *     
     */
    public void setHeaders(HeadersType value) {
        this.headers = value;
    }

}
