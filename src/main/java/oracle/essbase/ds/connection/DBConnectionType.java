/*
 * Describes a relational database connection whose host, port, user, password, sid, service, URL,
 * driver and datasource name are each bound by JAXB to an XML attribute of the same name. None of
 * these attributes is marked required, so any of them may be null after unmarshalling, and this
 * class does not check that they fit together. The name and type attributes come from
 * ConnectionType.
 */
package oracle.essbase.ds.connection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Database connection type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DBConnectionType")
@XmlRootElement(name = "DBConnectionType")
public class DBConnectionType
    extends ConnectionType {

    @XmlAttribute(name = "host")
    protected String host;

    /**
     * Integer rather than int, so an absent port attribute stays null instead of 0.
     */
    @XmlAttribute(name = "port")
    protected Integer port;

    @XmlAttribute(name = "user")
    protected String user;

    @XmlAttribute(name = "password")
    protected String password;

    @XmlAttribute(name = "sid")
    protected String sid;

    @XmlAttribute(name = "service")
    protected String service;

    @XmlAttribute(name = "dbURL")
    protected String dbURL;

    /**
     * Holds a driver class name as text; nothing in this class loads or checks it.
     */
    @XmlAttribute(name = "dbDriver")
    protected String dbDriver;

    @XmlAttribute(name = "datasource")
    protected String datasource;

    /**
     * Presets the type so both hand-built and JAXB-unmarshalled instances carry DB without a
     * setType call; a type attribute present in the XML is set after construction and replaces it.
     */
    public DBConnectionType() {
        type = ConnectionTypes.DB;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer value) {
        this.port = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String value) {
        this.sid = value;
    }

    public String getService() {
        return service;
    }

    public void setService(String value) {
        this.service = value;
    }

    public String getDbURL() {
        return dbURL;
    }

    public void setDbURL(String value) {
        this.dbURL = value;
    }

    public String getDbDriver() {
        return dbDriver;
    }

    public void setDbDriver(String value) {
        this.dbDriver = value;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String value) {
        this.datasource = value;
    }
}
