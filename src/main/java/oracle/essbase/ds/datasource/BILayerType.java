/*
 * JAXB enum for the BI layer, written in XML as Logical, Physical or Presentation.
 */
package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BILayerType")
@XmlEnum
public enum BILayerType {

    @XmlEnumValue("Logical")
    LOGICAL("Logical"), @XmlEnumValue("Physical")
    PHYSICAL("Physical"), @XmlEnumValue("Presentation")
    PRESENTATION("Presentation");
    private final String value;

    BILayerType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Case-sensitive lookup by XML value: Physical gives PHYSICAL, while physical or null throws
     * IllegalArgumentException. Each constant pairs its name with its XML text.
     */
    public static BILayerType fromValue(String v) {
        for (BILayerType c : BILayerType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
