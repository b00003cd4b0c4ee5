package oracle.essbase.ds.connection;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * oracle.essbase.ds.connection package.
 * <p>An ObjectFactory allows you to programatically construct new instances of
 * the Java representation for XML content. The Java representation of XML
 * content can consist of schema derived interfaces and classes representing
 * the binding of schema type definitions, element declarations and model groups.
 * Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _FileConnection_QNAME = new QName("http://www.oracle.com/essbase/connection",
                                                                 "FileConnection");
    private final static QName _BIConnection_QNAME = new QName("http://www.oracle.com/essbase/connection",
                                                               "BIConnection");
    private final static QName _DBConnection_QNAME = new QName("http://www.oracle.com/essbase/connection",
                                                               "DBConnection");
    private final static QName _EssbaseConnection_QNAME = new QName("http://www.oracle.com/essbase/connection",
                                                                    "EssbaseConnection");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * oracle.essbase.ds.connection
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link BIConnectionType }
     *
     * @return BIConnectionType
     */
    public BIConnectionType createBIConnectionType() {
        // Returns a fresh instance with no fields set, so getters fall back to their own defaults.
        return new BIConnectionType();
    }

    /**
     * Create an instance of {@link FileConnectionType }
     *
     * @return FileConnectionType
     */
    public FileConnectionType createFileConnectionType() {
        return new FileConnectionType();
    }

    /**
     * Create an instance of {@link EssbaseConnectionType }
     *
     * @return EssbaseConnectionType
     */
    public EssbaseConnectionType createEssbaseConnectionType() {
        return new EssbaseConnectionType();
    }

    /**
     * Create an instance of {@link DBConnectionType }
     *
     * @return DBConnectionType
     */
    public DBConnectionType createDBConnectionType() {
        return new DBConnectionType();
    }

    /**
     * Create an instance of {@link ConnectionType }
     *
     * @return ConnectionType
     */
    public ConnectionType createConnectionType() {
        return new ConnectionType();
    }

    /**
     * Create an instance of {@link ConnectionList }
     *
     * @return ConnectionList
     */
    public ConnectionList createConnectionList() {
        // The list field starts out null; getConnections creates it on demand.
        return new ConnectionList();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FileConnectionType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://www.oracle.com/essbase/connection", name = "FileConnection")
    public JAXBElement<FileConnectionType> createFileConnection(FileConnectionType value) {
        // @XmlElementDecl ties this method to the FileConnection element. The null scope makes
        // JAXBElement treat it as a global element rather than one local to another type.
        return new JAXBElement<FileConnectionType>(_FileConnection_QNAME, FileConnectionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BIConnectionType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://www.oracle.com/essbase/connection", name = "BIConnection")
    public JAXBElement<BIConnectionType> createBIConnection(BIConnectionType value) {
        // Same pattern as FileConnection, for the BIConnection element.
        return new JAXBElement<BIConnectionType>(_BIConnection_QNAME, BIConnectionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link DBConnectionType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://www.oracle.com/essbase/connection", name = "DBConnection")
    public JAXBElement<DBConnectionType> createDBConnection(DBConnectionType value) {
        // Same pattern as FileConnection, for the DBConnection element.
        return new JAXBElement<DBConnectionType>(_DBConnection_QNAME, DBConnectionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EssbaseConnectionType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://www.oracle.com/essbase/connection", name = "EssbaseConnection")
    public JAXBElement<EssbaseConnectionType> createEssbaseConnection(EssbaseConnectionType value) {
        // Same pattern as FileConnection, for the EssbaseConnection element.
        return new JAXBElement<EssbaseConnectionType>(_EssbaseConnection_QNAME, EssbaseConnectionType.class, null,
                                                      value);
    }

}
