package oracle.essbase.ds.datasource;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FixedWidthFileDataSourceType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="FixedWidthFileDataSourceType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.oracle.com/essbase/datasource}FileDataSourceType">
 *       &lt;attribute name="widths" use="required" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FixedWidthFileDataSourceType")
@XmlRootElement(name = "FixedWidthFileDataSourceType")
public class FixedWidthFileDataSourceType extends FileDataSourceType {

	/**
	 * Bound as an attribute, so the list is written as one whitespace-separated value, e.g.
	 * widths="10 5 8".
	 */
	@XmlAttribute(name = "widths", required = true)
	protected List<Long> widths;

	/**
	 * Gets the live list of widths, creating it if necessary.
	 * 
	 * @return list of {@link Long }
	 * 
	 */
	public List<Long> getWidths() {
		// The list is created lazily and returned live, so this getter never returns null. There
		// is no setter: callers add widths to the returned list.
		if (widths == null) {
			widths = new ArrayList<Long>();
		}
		return widths;
	}

}
