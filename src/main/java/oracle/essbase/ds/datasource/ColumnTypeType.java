/*
 * JAXB enum of column data types, mapped to the XML values String, Double, Date and TimeStamp.
 */
package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Data types allowed for property values
 *
 */
@XmlType(name = "ColumnTypeType")
@XmlEnum
public enum ColumnTypeType {

    @XmlEnumValue("String")
    STRING("String"),

    @XmlEnumValue("Double")
    DOUBLE("Double"),

    /**
     * Columns of this type get a default date format in ColumnType when none is set.
     */
    @XmlEnumValue("Date")
    DATE("Date"),

    @XmlEnumValue("TimeStamp")
    TIMESTAMP("TimeStamp");

    private final String value;

    ColumnTypeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup by XML value, so TimeStamp gives TIMESTAMP but Timestamp throws
     * IllegalArgumentException.
     */
    public static ColumnTypeType fromValue(String v) {
        for (ColumnTypeType c : ColumnTypeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
