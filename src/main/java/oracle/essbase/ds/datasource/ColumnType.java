/*
 * Describes one data source column as XML attributes. Getters fill in defaults for unset
 * attributes, so type, nullability and index never come back null.
 */
package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Column Type : Describes the column with its name & index
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColumnType")
public class ColumnType {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "alias")
    protected String alias;

    @XmlAttribute(name = "type")
    protected ColumnTypeType type;

    @XmlAttribute(name = "nullable")
    protected Boolean nullable;

    @XmlAttribute(name = "format")
    protected String format;

    @XmlAttribute(name = "index")
    protected Integer index;

    /**
     * Primitive, so an absent system attribute leaves it false.
     */
    @XmlAttribute(name = "system")
    protected boolean system;


    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * An unset type reads as STRING.
     */
    public ColumnTypeType getType() {
        if (type == null) {
            return ColumnTypeType.STRING;
        } else {
            return type;
        }
    }

    public void setType(ColumnTypeType value) {
        this.type = value;
    }

    /**
     * An absent nullable attribute reads as true.
     */
    public boolean isNullable() {
        if (nullable == null) {
            return true;
        } else {
            return nullable;
        }
    }

    public void setNullable(Boolean value) {
        this.nullable = value;
    }

    /**
     * Checks the stored type field, not getType. Only DATE gets a default: an unset format then
     * reads as MM/dd/yyyy, while TIMESTAMP, DOUBLE or STRING columns with no format return null.
     */
    public String getFormat() {

        if ((format == null) && (ColumnTypeType.DATE == type)) {
            return "MM/dd/yyyy";
        }
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    /**
     * An unset index reads as -1 rather than 0.
     */
    public int getIndex() {
        if (index == null) {
            return -1;
        } else {
            return index;
        }
    }

    public void setIndex(Integer value) {
        this.index = value;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String value) {
        this.alias = value;
    }

    public boolean getSystem() {
        return system;
    }

    public void setSystem(boolean value) {
        this.system = value;
    }

}
