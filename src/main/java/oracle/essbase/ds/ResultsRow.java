/*
 * JAXB element "row" holding one result row's values as strings, in column order.
 */
package oracle.essbase.ds;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "row")
public class ResultsRow {

    private List<String> rowElements = new ArrayList<String>();

    public void setRowElements(List<String> rowElements) {
        this.rowElements = rowElements;
    }

    public List<String> getRowElements() {
        return rowElements;
    }

}
