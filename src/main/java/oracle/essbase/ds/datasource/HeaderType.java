package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A template header: a column name and the cell (an A1 reference such as "B2") holding its value
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderType")
public class HeaderType {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "cell", required = true)
    protected String cell;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getCell() {
        return cell;
    }

    public void setCell(String value) {
        this.cell = value;
    }
}
