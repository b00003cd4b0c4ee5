/*
 * JAXB root for the datasources element, wrapping a list of data source entries written as
 * datasource children.
 */
package oracle.essbase.ds.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data Source types
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataSourceList", propOrder = { "dataSources" })
@XmlRootElement(name = "datasources")
public class DataSourceList {

    @XmlElement(name = "datasource", required = true)
    protected List<DataSourceType> dataSources;

    public DataSourceList() {

    }

    // Keeps the given list itself, so later changes through either reference are shared.
    public DataSourceList(List<DataSourceType> dataSources) {
        this.dataSources = dataSources;
    }

    // Creates an empty list on first access if none was set, and returns the live list.
    public List<DataSourceType> getDataSources() {
        if (dataSources == null) {
            dataSources = new ArrayList<>();
        }
        return dataSources;
    }
}
