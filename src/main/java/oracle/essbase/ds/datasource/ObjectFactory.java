package oracle.essbase.ds.datasource;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the oracle.essbase.ds.datasource package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _FileDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource", "FileDataSource");
	private final static QName _DelimitedFileDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource",
			"DelimitedFileDataSource");
	private final static QName _FixedWidthFileDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource",
			"FixedWidthFileDataSource");
	private final static QName _ExcelFileDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource", "ExcelFileDataSource");
	private final static QName _DBDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource", "DBDataSource");
	private final static QName _BIDataSource_QNAME = new QName(
			"http://www.oracle.com/essbase/datasource", "BIDataSource");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: oracle.essbase.ds.datasource
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link FileDataSourceType }
	 * 
	 */
	public FileDataSourceType createFileDataSourceType() {
		// The type factories below let a JAXBContext built for this package learn every bound type
		// from this @XmlRegistry class. A type left out here must be reached some other way, such
		// as @XmlSeeAlso.
		return new FileDataSourceType();
	}

	/**
	 * Create an instance of {@link DelimitedFileDataSourceType }
	 * 
	 */
	public DelimitedFileDataSourceType createDelimitedFileDataSourceType() {
		return new DelimitedFileDataSourceType();
	}

	/**
	 * Create an instance of {@link FixedWidthFileDataSourceType }
	 * 
	 */
	public FixedWidthFileDataSourceType createFixedWidthFileDataSourceType() {
		return new FixedWidthFileDataSourceType();
	}

	/**
	 * Create an instance of {@link ExcelFileDataSourceType }
	 * 
	 */
	public ExcelFileDataSourceType createExcelFileDataSourceType() {
		return new ExcelFileDataSourceType();
	}

	/**
	 * Create an instance of {@link DBDataSourceType }
	 * 
	 */
	public DBDataSourceType createDBDataSourceType() {
		return new DBDataSourceType();
	}

	/**
	 * Create an instance of {@link BIDataSourceType }
	 * 
	 */
	public BIDataSourceType createBIDataSourceType() {
		return new BIDataSourceType();
	}

	/**
	 * Create an instance of {@link DataSourceList }
	 * 
	 */
	public DataSourceList createDataSourceList() {
		return new DataSourceList();
	}

	/**
	 * Create an instance of {@link DataSourceType }
	 * 
	 */
	public DataSourceType createDataSourceType() {
		// DataSourceType is the common base and can also be instantiated directly.
		return new DataSourceType();
	}

	/**
	 * Create an instance of {@link ColumnsType }
	 * 
	 */
	public ColumnsType createColumnsType() {
		return new ColumnsType();
	}

	/**
	 * Create an instance of {@link ColumnType }
	 * 
	 */
	public ColumnType createColumnType() {
		return new ColumnType();
	}

	/**
	 * Create an instance of {@link TemplateDataSourceType }
	 * 
	 */
	public TemplateDataSourceType createTemplateDataSourceType() {
		return new TemplateDataSourceType();
	}

	/**
	 * Create an instance of {@link HeaderType }
	 * 
	 */
	public HeaderType createHeaderType() {
		return new HeaderType();
	}

	/**
	 * Create an instance of {@link HeadersType }
	 * 
	 */
	public HeadersType createHeadersType() {
		return new HeadersType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link FileDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "FileDataSource")
	public JAXBElement<FileDataSourceType> createFileDataSource(
			FileDataSourceType value) {
		// A null scope makes this a global element declaration. FileDataSource is declared with
		// the base type, so a subclass value passed here still marshals under the FileDataSource
		// name, carrying an xsi:type for the actual class.
		return new JAXBElement<FileDataSourceType>(_FileDataSource_QNAME,
				FileDataSourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link DelimitedFileDataSourceType }
	 * {@link JAXBElement }{@code <}{@link DelimitedFileDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "DelimitedFileDataSource")
	public JAXBElement<DelimitedFileDataSourceType> createDelimitedFileDataSource(
			DelimitedFileDataSourceType value) {
		// The JAXBElement carries the element name. A value whose type has no @XmlRootElement can
		// only be marshalled as a root element when wrapped like this.
		return new JAXBElement<DelimitedFileDataSourceType>(
				_DelimitedFileDataSource_QNAME,
				DelimitedFileDataSourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link FixedWidthFileDataSourceType }
	 * {@link JAXBElement }{@code <}{@link FixedWidthFileDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "FixedWidthFileDataSource")
	public JAXBElement<FixedWidthFileDataSourceType> createFixedWidthFileDataSource(
			FixedWidthFileDataSourceType value) {
		return new JAXBElement<FixedWidthFileDataSourceType>(
				_FixedWidthFileDataSource_QNAME,
				FixedWidthFileDataSourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link ExcelFileDataSourceType } {@link JAXBElement
	 * }{@code <}{@link ExcelFileDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "ExcelFileDataSource")
	public JAXBElement<ExcelFileDataSourceType> createExcelFileDataSource(
			ExcelFileDataSourceType value) {
		return new JAXBElement<ExcelFileDataSourceType>(
				_ExcelFileDataSource_QNAME, ExcelFileDataSourceType.class,
				null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link DBDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "DBDataSource")
	public JAXBElement<DBDataSourceType> createDBDataSource(
			DBDataSourceType value) {
		return new JAXBElement<DBDataSourceType>(_DBDataSource_QNAME,
				DBDataSourceType.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link BIDataSourceType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://www.oracle.com/essbase/datasource", name = "BIDataSource")
	public JAXBElement<BIDataSourceType> createBIDataSource(
			BIDataSourceType value) {
		return new JAXBElement<BIDataSourceType>(_BIDataSource_QNAME,
				BIDataSourceType.class, null, value);
	}

}
