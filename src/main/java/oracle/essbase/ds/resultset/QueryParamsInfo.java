/*
 * Maps one query parameter onto the XML attributes name, index, type and defaultValue through JAXB
 * field access.
 */
package oracle.essbase.ds.resultset;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import oracle.essbase.ds.datasource.ColumnTypeType;

/**
 * A "?" parameter of a query: its name, 1-based position, type and the value used when the
 * caller gives none.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryParamsInfo")
public class QueryParamsInfo {

    @XmlAttribute(name = "name")
    protected String name;

    /**
     * A primitive int, so a missing index attribute reads as 0, which is not a valid 1-based
     * position.
     */
    @XmlAttribute(name = "index")
    protected int index;

    @XmlAttribute(name = "type")
    protected ColumnTypeType type;

    /**
     * Kept as a string whatever the parameter type; this class does no conversion.
     */
    @XmlAttribute(name = "defaultValue")
    protected String defaultValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ColumnTypeType getType() {
        return type;
    }

    public void setType(ColumnTypeType type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
