package oracle.essbase.ds.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.essbase.ds.resultset.QueryParamsInfo;

/**
 * Data source for BI systems
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BIDataSourceType", propOrder = { "query", "queryParams" })
@XmlRootElement(name = "BIDataSourceType")
public class BIDataSourceType
    extends DataSourceType {

    // Required in XML; getQuery returns it as stored, which can be null on objects built in code.
    @XmlElement(required = true)
    protected String query;

    // Written as an attribute, so it sits outside the propOrder element sequence.
    @XmlAttribute(name = "layer")
    protected BILayerType layer;

    // Has no annotation, but field access still maps it as a "queryParams" element after query.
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
     * Gets the value of the layer property.
     *
     * @return
     *     possible object is
     *     {@link BILayerType }
     *
     */
    public BILayerType getLayer() {
        // An absent layer attribute reads as LOGICAL, so this getter never returns null.
        if (layer == null) {
            return BILayerType.LOGICAL;
        } else {
            return layer;
        }
    }

    /**
     * Sets the value of the layer property.
     *
     * @param value
     *     allowed object is
     *     {@link BILayerType }
     *
     */
    public void setLayer(BILayerType value) {
        this.layer = value;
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
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueryParamsInfo}
     *
     *
     */
    public List<QueryParamsInfo> getQueryParams() {
        if (queryParams == null) {
            queryParams = new ArrayList<QueryParamsInfo>();
        }
        return queryParams;
    }

    // Replaces the list reference; passing null makes the next getQueryParams call start a new
    // empty list.
    public void setQueryParams(List<QueryParamsInfo> queryParamsInfo) {
        this.queryParams = queryParamsInfo;
    }

}
