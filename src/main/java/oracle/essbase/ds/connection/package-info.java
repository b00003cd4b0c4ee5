/**
 * Binds this package's types and elements to the connection namespace with qualified element
 * names.
 */
@XmlSchema(namespace = "http://www.oracle.com/essbase/connection", elementFormDefault = XmlNsForm.QUALIFIED)
package oracle.essbase.ds.connection;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
