package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Data Source type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSourceType", propOrder = { "connection", "description", "columns" })
@XmlSeeAlso({ TemplateDataSourceType.class, ExcelFileDataSourceType.class, FileDataSourceType.class,
              BIDataSourceType.class, DBDataSourceType.class, EssbaseDataSourceType.class
})
public class DataSourceType {

    // propOrder writes connection, description, then columns; reordering these changes the XML
    // element order.
    @XmlElement(required = true)
    protected String connection;

    @XmlElement(required = true)
    protected String description;

    @XmlElement(required = true)
    protected ColumnsType columns;

    @XmlAttribute(name = "name")
    protected String name;

    // Has no default, so isIgnoreErrorRecords returns null when the attribute is absent and
    // callers must check before unboxing.
    @XmlAttribute(name = "ignoreErrorRecords")
    protected Boolean ignoreErrorRecords;

    // Required attribute; getType applies no default.
    @XmlAttribute(name = "type", required = true)
    protected DatasourceTypes type;

    /**
     * Gets the value of the connection property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConnection() {
        return connection;
    }

    /**
     * Sets the value of the connection property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConnection(String value) {
        this.connection = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the columns property.
     *
     * @return
     *     possible object is
     *     {@link ColumnsType }
     *
     */
    public ColumnsType getColumns() {
        return columns;
    }

    /**
     * Sets the value of the columns property.
     *
     * @param value
     *     allowed object is
     *     {@link ColumnsType }
     *
     */
    public void setColumns(ColumnsType value) {
        this.columns = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the ignoreErrorRecords property.
     *
     */
    public Boolean isIgnoreErrorRecords() {
        return ignoreErrorRecords;
    }

    /**
     * Sets the value of the ignoreErrorRecords property.
     *
     * @param value
     */
    public void setIgnoreErrorRecords(Boolean value) {
        this.ignoreErrorRecords = value;
    }

    // Two data sources are equal when their names match ignoring case, e.g. "Sales" and "SALES".
    // Type, connection and columns are not compared. A null name on either side makes them unequal
    // unless both references are the same object.
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof DataSourceType)) {
            return false;
        }
        DataSourceType e = (DataSourceType)o;
        // Guards the call below, which would throw if this side's name were null.
        if (getName() == null || e.getName() == null) {
            return false;
        }

        return getName().equalsIgnoreCase(e.getName());
    }

    @Override
    public int hashCode() {
        return getName() == null ? 0 : getName().toUpperCase().hashCode();
    }

    public void setType(DatasourceTypes type) {
        this.type = type;
    }

    public DatasourceTypes getType() {
        return type;
    }
}
