package oracle.essbase.ds.connection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * File connection type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileConnectionType")
@XmlRootElement(name = "FileConnectionType")
public class FileConnectionType
    extends ConnectionType {

    /**
     * Required in XML, but the getter applies no default, so it can be null on objects built in
     * code.
     */
    @XmlAttribute(name = "path", required = true)
    protected String path;

    @XmlAttribute(name = "catalog")
    protected Boolean catalog;

    /**
     * Gets the value of the path property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the catalog property.
     *
     */
    public boolean isCatalog() {
        // An absent catalog attribute counts as true; only an explicit false turns it off.
        if (catalog == null) {
            return true;
        } else {
            return catalog;
        }
    }

    /**
     * Sets the value of the catalog property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setCatalog(Boolean value) {
        this.catalog = value;
    }

}
