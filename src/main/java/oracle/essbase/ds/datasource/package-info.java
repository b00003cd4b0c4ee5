/**
 * Binds the JAXB types in this package to the datasource XML namespace.
 */
@XmlSchema(namespace = "http://www.oracle.com/essbase/datasource")
package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlSchema;
