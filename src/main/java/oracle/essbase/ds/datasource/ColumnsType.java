package oracle.essbase.ds.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Complex type that describes all the columns by enclosing every column in its
 * own Column element.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColumnsType", propOrder = { "column" })
public class ColumnsType {

    @XmlElement(name = "Column", required = true)
    protected List<ColumnType> column;


    // There is no setter. Callers add columns through this live list, which is created empty on
    // first call.
    public List<ColumnType> getColumn() {
        if (column == null) {
            column = new ArrayList<ColumnType>();
        }
        return this.column;
    }
}
