/*
 * JAXB model for the connections root element. It holds each entry as a connection child in a
 * list, and the list is created on first access if nothing set it.
 */
package oracle.essbase.ds.connection;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionList", propOrder = { "connections" })
@XmlRootElement(name = "connections")
public class ConnectionList {

    @XmlElement(name = "connection", required = true)
    protected List<ConnectionType> connections;

    public ConnectionList() {

    }

    public ConnectionList(List<ConnectionType> connections) {
        this.connections = connections;
    }

    // Returns the live list, never null, so callers add entries to it directly.
    public List<ConnectionType> getConnections() {
        if (connections == null) {
            connections = new ArrayList<>();
        }
        return connections;
    }
}
