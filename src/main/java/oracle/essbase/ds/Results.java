/*
 * JAXB root element "results". The array path fills columns and data. The CSV path returns columns
 * on a stream's first call, then null columns and data with csvResult holding the page text.
 */
package oracle.essbase.ds;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "results")
public class Results {
    /**
     * Starts as an empty list rather than null, so an empty-query result serializes without
     * columns.
     */
    private List<DSColumn> columns = new ArrayList<DSColumn>();
    private List<ResultsRow> data = new ArrayList<ResultsRow>();
    private String csvResult = null;

    public void setColumns(List<DSColumn> columns) {
        this.columns = columns;
    }

    public List<DSColumn> getColumns() {
        return columns;
    }

    public void setData(List<ResultsRow> data) {
        this.data = data;
    }

    public List<ResultsRow> getData() {
        return data;
    }

    public String getCsvResult() {
        return this.csvResult;
    }

    public void setCsvResult(String csvResult) {
        this.csvResult = csvResult;
    }

}
