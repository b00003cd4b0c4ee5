package oracle.essbase.ds.datasource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FileDataSourceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FileDataSourceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.oracle.com/essbase/datasource}DataSourceType">
 *       &lt;attribute name="startRow" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="endRow" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="headerRow" type="{http://www.w3.org/2001/XMLSchema}long" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileDataSourceType")
@XmlSeeAlso({ FixedWidthFileDataSourceType.class,
		DelimitedFileDataSourceType.class })
@XmlRootElement(name="FileDataSourceType")
public class FileDataSourceType extends DataSourceType {

	// startRow is required by the schema, yet it is kept as a nullable Long so that an absent
	// attribute stays distinguishable; the getter supplies the default.
	@XmlAttribute(name = "startRow", required = true)
	protected Long startRow;
	// endRow and headerRow have no default. Null means the attribute was absent from the input.
	@XmlAttribute(name = "endRow")
	protected Long endRow;
	@XmlAttribute(name = "headerRow")
	protected Long headerRow;

	/**
	 * Gets the value of the startRow property, defaulting to 1 when unset.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getStartRow() {
		// Unset means start at row 1, so this getter never returns null. With field access,
		// marshalling reads the field rather than this getter, so an unset startRow is written out
		// without the default.
		if (startRow == null) {
			return 1L;
		}
		return startRow;
	}

	/**
	 * Sets the value of the startRow property.
	 * 
	 * @param startRow
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setStartRow(Long startRow) {
		this.startRow = startRow;
	}

	/**
	 * Gets the value of the endRow property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getEndRow() {
		return endRow;
	}

	/**
	 * Sets the value of the endRow property.
	 * 
	 * @param endRow
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setEndRow(Long endRow) {
		this.endRow = endRow;
	}

	/**
	 * Gets the value of the headerRow property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getHeaderRow() {
		return headerRow;
	}

	/**
	 * Sets the value of the headerRow property.
	 * 
	 * @param headerRow
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setHeaderRow(Long headerRow) {
		this.headerRow = headerRow;
	}

}
