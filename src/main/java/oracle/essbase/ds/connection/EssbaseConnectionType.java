/*
 * Describes a connection to a cube server by url, host, port, user and password, each an optional
 * XML attribute of the same name bound by JAXB; the name and type attributes come from
 * ConnectionType.
 */
package oracle.essbase.ds.connection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Cube server connection type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EssbaseConnectionType")
@XmlRootElement(name = "EssbaseConnectionType")
public class EssbaseConnectionType
    extends ConnectionType {

    /**
     * The url sits beside host and port; this class does not check that they agree or which of
     * them is set.
     */
    @XmlAttribute(name = "url")
    protected String url;

    @XmlAttribute(name = "host")
    protected String host;

    @XmlAttribute(name = "port")
    protected Integer port;

    @XmlAttribute(name = "user")
    protected String user;

    @XmlAttribute(name = "password")
    protected String password;

    /**
     * Presets the type to ESSBASE for new and unmarshalled instances alike; a type attribute in
     * the XML, set after construction, replaces it.
     */
    public EssbaseConnectionType() {
        type = ConnectionTypes.ESSBASE;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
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
}
