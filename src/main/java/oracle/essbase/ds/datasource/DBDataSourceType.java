package oracle.essbase.ds.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.essbase.ds.resultset.QueryParamsInfo;

/**
 * Contains the result by executing a SQL statement against a database
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DBDataSourceType", propOrder = { "query", "queryParams" })
public class DBDataSourceType extends DataSourceType {

    @XmlElement(required = true)
    protected String query;

    // Has no annotation, yet field access maps it as a "queryParams" element, after query per
    // propOrder.
    protected List<QueryParamsInfo> queryParams;

    /**
     * Gets the value of the query property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getQuery() {
        return query;
    }

    /**
     * Sets the value of the query property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setQuery(String value) {
        this.query = value;
    }

    /**
     * Gets the value of the queryParams property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQueryParams().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueryParamsInfo}
     *
     *
     */
    public List<QueryParamsInfo> getQueryParams() {
        // Created empty on first access so callers can add to it directly; never null here.
        if (queryParams == null) {
            queryParams = new ArrayList<QueryParamsInfo>();
        }
        return queryParams;
    }

    // Stores the given list itself; null resets it until the next getQueryParams call.
    public void setQueryParams(List<QueryParamsInfo> queryParamsInfo) {
        this.queryParams = queryParamsInfo;
    }


}
