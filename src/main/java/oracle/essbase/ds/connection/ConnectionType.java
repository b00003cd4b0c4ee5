/*
 * Base of the connection descriptions, bound by JAXB to the required name and type attributes. The
 * @XmlSeeAlso list lets a JAXB context built on this class also know the file, database, BI and
 * cube subclasses. Equality and hash depend on the name alone, ignoring case and type.
 */
package oracle.essbase.ds.connection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base connection type
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionType")
@XmlSeeAlso({ FileConnectionType.class, DBConnectionType.class, BIConnectionType.class,
              EssbaseConnectionType.class })
public class ConnectionType {

    @XmlAttribute(name = "name", required = true)
    protected String name;

    @XmlAttribute(name = "type", required = true)
    protected ConnectionTypes type;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public ConnectionTypes getType() {
        return type;
    }

    public void setType(ConnectionTypes value) {
        this.type = value;
    }

    // Two connections are equal when their names match ignoring case; save and delete find the
    // stored entry this way.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // A null name on either side makes two connections unequal, even when both are unnamed,
        // unless they are the same object.
        if (!(o instanceof ConnectionType) || getName() == null || ((ConnectionType) o).getName() == null) {
            return false;
        }
        return getName().equalsIgnoreCase(((ConnectionType) o).getName());
    }

    @Override
    public int hashCode() {
        // Upper-casing keeps the hash in step with equalsIgnoreCase, so "Sales" and "SALES" hash
        // alike; a null name hashes to 0.
        return name == null ? 0 : name.toUpperCase().hashCode();
    }
}
