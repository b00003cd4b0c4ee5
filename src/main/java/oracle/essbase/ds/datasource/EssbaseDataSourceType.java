/*
 * Describes a data source whose rows come from an MDX query on one cube of one application. The
 * three values are required child elements, which JAXB writes in the order mdxQuery, application,
 * cube fixed by propOrder; the shared data-source settings come from DataSourceType.
 */
package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data source from an MDX query on a cube
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EssbaseDataSourceType", propOrder = { "mdxQuery", "application", "cube" })
@XmlRootElement(name = "EssbaseDataSourceType")
public class EssbaseDataSourceType
    extends DataSourceType {

    // Required applies to the XML binding only; the setter itself accepts null.
    @XmlElement(required = true)
    protected String mdxQuery;

    @XmlElement(required = true)
    protected String application;

    @XmlElement(required = true)
    protected String cube;

    public String getMdxQuery() {
        return mdxQuery;
    }

    public void setMdxQuery(String value) {
        this.mdxQuery = value;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String value) {
        this.application = value;
    }

    public String getCube() {
        return cube;
    }

    public void setCube(String value) {
        this.cube = value;
    }
}
