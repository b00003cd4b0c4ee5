/*
 * Static helpers that turn a data source description into column and parameter metadata. CSV and
 * Excel files yield STRING columns, named from a header row or generated as Column<n>. A JDBC
 * query yields columns typed from its prepared-statement metadata. Excel templates add fixed and
 * system columns around the sheet's own headers. Files are opened from the local file system when
 * present and otherwise through CatalogHelper, folders resolve to their first XLSX or XLSM entry,
 * and names pass through DerbyReservedWordsHelper with Column<n> as the fallback when it yields
 * nothing.
 */
package oracle.essbase.ds.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.essbase.catalog.api.objectmgmt.CatalogObjectManager;
import oracle.essbase.catalog.dbaccess.beans.FileType;
import oracle.essbase.catalog.dbaccess.beans.TreeNode;
import oracle.essbase.catalog.util.CatalogFileUtil;
import oracle.essbase.catalog.util.EssCatalogException;
import oracle.essbase.ds.connection.BIConnectionType;
import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.HeaderType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.manager.DataSourceManager;
import oracle.essbase.ds.resultset.QueryParamsInfo;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.excel.reader.ExcelReaderCell;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.DBXException;
import oracle.essbase.platform.util.CommonLogger;
import oracle.essbase.platform.util.ExceptionUtil;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;

public class DataSourceUtil {

  private static CommonLogger LOGGER = CommonLogger.createLogger(DataSourceManager.class);

  /**
   * Prefix for generated names; auto-named file columns count from Column0, while fallbacks for
   * blank header names count from Column1.
   */
  protected final static String columnNamePrefix = "Column";

  /**
   * Prefix for query parameter names, numbered from 1 as Param1, Param2 and so on.
   */
  protected final static String paramNamePrefix = "Param";

  /**
   * Names of the two system columns that getTemplateHeadersInfo appends after all other columns,
   * SYS_USER first.
   */
  public final static String SYS_USER = "SYS_USER";

  public final static String SYS_TIMESTAMP = "SYS_TIMESTAMP";

  /**
   * Method to get the headers information from csv flat file
   * @param path flat file path
   * @param delimiter delimiter type
   * @param headerRow header row, 0 for generated column names
   * @return List<ColumnType>
   * @throws DataSourceException
   */
  public static List<ColumnType> getCSVHeadersInfo(String path,
      String delimiter, Long headerRow) throws DataSourceException {
    // Only negative values are rejected; null and 0 both mean there is no header row, so column
    // names are generated.
    if (headerRow != null && headerRow < 0) {
      throw new DataSourceException(
          DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
    }

    List<ColumnType> columns = null;
    InputStream is = null;
    try {
      is = loadStreamFromPath(path);

      // The parser reads records lazily from the open stream, so the stream has to stay open until
      // the loops below finish; the finally block closes it.
      Iterator<CSVRecord> itr = getCSVRecordsIterator(delimiter, is);
      if (itr != null) {

        boolean isAutoColInit = false;

        // headerRow is 1-based for the caller and becomes the number of records to skip: for
        // headerRow 3, two records are skipped and the third supplies the names. For null or 0
        // nothing is skipped, and the first record only fixes the column count.
        if (headerRow == null || headerRow == 0) {
          isAutoColInit = true;
          headerRow = 0l;
        } else {
          headerRow--;
        }

        Long recPointer = 0l;
        while (itr.hasNext() && recPointer < headerRow) {
          itr.next();
          recPointer++;
        }
        // If the file has fewer records than headerRow, columns stays null and null is returned
        // rather than an empty list.
        if (itr.hasNext()) {
          CSVRecord record = itr.next();
          if (record != null) {

            columns = new ArrayList<ColumnType>();

            Iterator<String> colNames = record.iterator();

            if (colNames != null) {

              int columnIndex = 0;
              int columnNamePostfix = 1;

              while (colNames.hasNext()) {
                ColumnType columnType = new ColumnType();
                if (isAutoColInit) {
                  // The value is consumed only to advance the iterator, so a record with three
                  // fields gives Column0, Column1 and Column2.
                  colNames.next();
                  columnType.setName(columnNamePrefix + columnIndex);
                } else {
                  String colName = DerbyReservedWordsHelper
                      .getValidDerbyName(colNames.next());
                  // The fallback counter advances only on blank results, so if the helper returns
                  // empty for the middle field of "Id,,Name", that column becomes Column1.
                  if (colName == null || colName.isEmpty()) {
                    colName = columnNamePrefix + (columnNamePostfix++);
                  }
                  columnType.setName(colName);
                }
                // The index is the 0-based field position in the record, and every column is typed
                // STRING whatever its content.
                columnType.setIndex(columnIndex);
                columnType.setType(ColumnTypeType.STRING);
                columns.add(columnType);

                columnIndex++;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure inside the try, including I/O and parse errors, is wrapped into
      // DataSourceException.
      throw new DataSourceException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          throw new DataSourceException(e);
        }
      }
    }
    return columns;
  }

  /**
   * Method to get the headers information from excel file
   * @param path Excel file path
   * @param sheetName sheet name
   * @param headerRow header row
   * @param rowPointer row pointer
   * @return List<ColumnType>
   * @throws DataSourceException
   */
  public static List<ColumnType> getExcelHeadersInfo(String path,
      String sheetName, Long headerRow, Long rowPointer)
      throws DataSourceException {

    List<ColumnType> columns = null;

    // Only the sign of headerRow is checked here, and it decides how columns are named; the row
    // that supplies the names is chosen by rowPointer.
    if (headerRow != null && headerRow < 0) {
      throw new DataSourceException(
          DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
    }
    UnifiedReader excelFileReader = null;
    try {
      // The path is resolved to a local file first and to a catalog path otherwise, before the
      // reader opens the sheet.
      excelFileReader = initializeExcelReader(getAbsoluteFilePath(path),
          sheetName);

      boolean isAutoColInit = false;

      if (headerRow == null || headerRow == 0) {
        isAutoColInit = true;
      }

      ExcelReaderRow row = null;
      // The loop body is empty because the condition itself reads each row, stopping at the first
      // row whose number is not below rowPointer. If the sheet ends first, row is null and null is
      // returned.
      while ((row = excelFileReader.getNextRow()) != null && row.getRowNum() < rowPointer) {
      }
      if (row != null) {
        columns = new ArrayList<ColumnType>();

        int columnIndex = 0;
        int columnNamePostfix = 1;

        // Cells are taken from position 1 up to, but not including, getLastCellNum(), so a row
        // reporting 4 gives cells 1 to 3. Auto names count from Column0, so cell 1 becomes
        // Column0, while setIndex records the cell position i.
        for (int i = 1; i < row.getLastCellNum(); i++) {
          ExcelReaderCell cell = row.getCell(i);
          ColumnType columnType = new ColumnType();
          if (isAutoColInit) {
            columnType.setName(columnNamePrefix + columnIndex);
          } else {
            String colName = DerbyReservedWordsHelper
                .getValidDerbyName(cell == null ? null : cell.getStringCellValue());
            if (colName == null || colName.isEmpty()) {
              colName = columnNamePrefix + (columnNamePostfix++);
            }
            columnType.setName(colName);
          }
          columnType.setIndex(i);
          columnType.setType(ColumnTypeType.STRING);
          columns.add(columnType);

          columnIndex++;
        }
      }
    } catch (Exception e) {
      throw new DataSourceException(e);
    } finally {
      // closeReader logs and swallows close errors, so a failure here does not replace an
      // exception thrown from the try.
      closeReader(excelFileReader);
    }
    return columns;
  }

  /**
   * Method to get the list of worksheets from excel file
   * @param filePath excel file path
   * @return List<String>
   * @throws DataSourceException
   */
  public static List<String> getSheets(String filePath)
      throws DataSourceException {

    List<String> sheets = new ArrayList<String>();

    InputStream is = null;
    InputStream inputStream = null;
    OPCPackage xlsxPackage = null;
    try {
      // For a folder, only the first XLSX or XLSM entry listed is read; with no such entry the
      // stream stays null and an empty list is returned.
      if (CatalogFileUtil.isFolder(filePath)) {
        for (TreeNode treeNode : CatalogObjectManager
            .getInstance().listFiles(filePath, null, false)) {
          if (treeNode.getType() == FileType.XLSX
              || treeNode.getType() == FileType.XLSM) {
            is = CatalogObjectManager.getInstance().getFileContent(
                treeNode.getFullPath(), -1);
            break;
          }
        }
      } else {
        is = CatalogObjectManager.getInstance().getFileContent(filePath, -1);
      }
      if (is != null) {
        // OPCPackage reads the Office Open XML container, and XSSFReader exposes each sheet part
        // through it.
        xlsxPackage = OPCPackage.open(is);
        XSSFReader reader = new XSSFReader(xlsxPackage);
        XSSFReader.SheetIterator sItr = (XSSFReader.SheetIterator) reader
            .getSheetsData();
        while (sItr.hasNext()) {
          inputStream = sItr.next();
          // getSheetName refers to the sheet whose stream next() has just returned, so the name is
          // read right after advancing. Each sheet's data stream is closed at once because only
          // the names are needed.
          sheets.add(sItr.getSheetName());
          inputStream.close();
        }
      }
    } catch (Exception e) {
      throw new DataSourceException(e);
    } finally {
      // Close errors are only logged, so they never hide an exception from the try; the package is
      // closed before the raw stream it was read from.
      if (xlsxPackage != null) {
        try {
          xlsxPackage.close();
        } catch (IOException ioe) {
          LOGGER.error(ioe);
        }
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          LOGGER.error(e);
        }
      }
    }
    return sheets;
  }

  /**
   * Method to get first excel template file from folder
   * @param fileOrFolder Template file or folder path
   * @return String path
   * @throws DataSourceException
   */
  public static String getFirstTemplateFile(String fileOrFolder)
      throws DataSourceException {
    String tFilePath = fileOrFolder;
    try {
      // A plain file path, or a folder with no XLSX or XLSM entry, is returned unchanged.
      if (CatalogFileUtil.isFolder(fileOrFolder)) {
        for (TreeNode treeNode : CatalogObjectManager
            .getInstance().listFiles(fileOrFolder, null, false)) {
          if (treeNode.getType() == FileType.XLSX
              || treeNode.getType() == FileType.XLSM) {
            tFilePath = treeNode.getFullPath();
            break;
          }
        }
      }
    } catch (Exception e) {
      throw new DataSourceException(e);
    }
    return tFilePath;
  }

  /**
   * Method to load file contents to stream
   * @param path file path
   * @return InputStream
   * @throws EssCatalogException
   */
  public static InputStream loadStreamFromPath(String path)
      throws EssCatalogException {
    InputStream is = null;
    File file = null;

    // The local file system is tried first; a FileNotFoundException makes it load the same path
    // through CatalogHelper instead. The caller owns the returned stream and must close it.
    try {
      file = new File(path);
      is = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      is = CatalogHelper.get(path);
    }

    return is;
  }

  /**
   * Method to get Absolute file path
   * @param path relative path
   * @return String
   * @throws EssCatalogException
   */
  public static String getAbsoluteFilePath(String path)
      throws EssCatalogException {
    File file = new File(path);
    // An existing local path is returned as given; anything else is resolved through
    // CatalogHelper.getPath.
    if (file.exists()) {
      return path;
    }
    return CatalogHelper.getPath(path);
  }

  /**
   * Get CSV Records from specified delimiter based input stream
   * @param delimiter specified delimiter value
   * @param is input stream
   * @return Iterator<CSVRecord>
   * @throws IOException
   */
  public static Iterator<CSVRecord> getCSVRecordsIterator(String delimiter,
      InputStream is) throws IOException {

    // Default set to Comma if delimiter not set
    if (delimiter == null || delimiter.isEmpty()) {
      delimiter = ",";
    }
    // Only the first character of the delimiter is used. The RFC 4180 base format allows
    // double-quoted fields, the reader decodes with the platform default charset, and the caller
    // stays responsible for closing the stream.
    return CSVFormat.RFC4180.withDelimiter(delimiter.charAt(0))
        .parse(new InputStreamReader(is)).iterator();
  }

  /**
   * Get CSV Records from specified delimiter and escape, based input stream
   * @param delimiter specified delimiter value
   * @param escapeChar escape character
   * @param is input stream
   * @return Iterator<CSVRecord>
   * @throws IOException
   */
  public static Iterator<CSVRecord> getCSVRecordsIterator(String delimiter,
      Character escapeChar, InputStream is) throws IOException {

    // Default set to Comma if delimiter not set
    if (delimiter == null || delimiter.isEmpty()) {
      delimiter = ",";
    }
    // Same as the two-argument variant, plus the given escape character for the parser.
    return CSVFormat.RFC4180.withDelimiter(delimiter.charAt(0))
        .withEscape(escapeChar).parse(new InputStreamReader(is)).iterator();
  }

  /**
   * Method to get the columns information from database connection
   * @param type DataSource type
   * @param query string query
   * @return List<ColumnType>
   * @throws DataSourceException
   */
  public static List<ColumnType> getDBColumnsInfo(ConnectionType type,
      String query) throws DataSourceException {

    List<ColumnType> columns = null;
    Connection con = null;
    PreparedStatement pstmt = null;
    try {
      // Only BI and plain DB connection types are handled; any other type leaves con null and ends
      // in the null-connection error below.
      if (type instanceof BIConnectionType) {
        con = DSDBConnectionHelper.getConnection((BIConnectionType) type);
      } else if (type instanceof DBConnectionType) {
        con = DSDBConnectionHelper.getConnection((DBConnectionType) type);
      }
      if (con == null) {
        throw new DataSourceException(
            DatasourceErrorCodeEnum.DATASOURCE_FOUND_NULL_DBCONN,
            type.getName());
      }

      // Metadata is read from the prepared statement without executing the query, so no rows are
      // fetched; a driver returning null metadata is reported as an error.
      pstmt = con.prepareStatement(query);
      ResultSetMetaData rsMetaData = pstmt.getMetaData();
      if (rsMetaData == null) {
        throw new DataSourceException(
            DatasourceErrorCodeEnum.DATASOURCE_QUERY_COLUMNS_NOT_FETCHED,
            type.getName());
      }

      int columnCount = rsMetaData.getColumnCount();
      columns = new ArrayList<ColumnType>();
      int columnNamePostfix = 1;
      // JDBC column positions are 1-based. Columns with an empty name are skipped, so the stored
      // indexes can have gaps, for example 1, 3, 4 when the second column has no name.
      for (int i = 1; i <= columnCount; i++) {
        if (!StringUtils.isEmpty(rsMetaData.getColumnName(i))) {
          ColumnType columnType = new ColumnType();
          String colName = DerbyReservedWordsHelper
              .getValidDerbyName(rsMetaData.getColumnName(i));

          if (colName == null || colName.isEmpty()) {
            colName = columnNamePrefix + (columnNamePostfix++);
          }
          columnType.setName(colName);
          columnType.setIndex(i);
          // TIMESTAMP becomes DATE when the driver names the type DATE, and NUMERIC becomes
          // DOUBLE. Every other SQL type, including INTEGER and Types.DATE, becomes STRING.
          switch (rsMetaData.getColumnType(i)) {
            case Types.TIMESTAMP:
              if ("DATE".equals(rsMetaData.getColumnTypeName(i))) {
                columnType.setType(ColumnTypeType.DATE);
              } else {
                // A TIMESTAMP column whose type name is not DATE keeps the
                // TIMESTAMP type
                columnType.setType(ColumnTypeType.TIMESTAMP);
              }
              break;
            case Types.NUMERIC:
              columnType.setType(ColumnTypeType.DOUBLE);
              break;
            default:
              columnType.setType(ColumnTypeType.STRING);
          }
          columns.add(columnType);
        }
      }

    } catch (SQLException e) {
      // Only SQLException is wrapped; the DataSourceException thrown above passes through
      // unchanged.
      throw new DataSourceException(e);
    } finally {
      // The statement is closed before its connection. A statement close error is only logged,
      // while a connection close error goes to ExceptionUtil.logAndThrow.
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException e) {
          LOGGER.error(e);
        }
      }
      if (con != null) {
        try {
          con.close();
        } catch (SQLException e) {
          ExceptionUtil.logAndThrow(new DataSourceException(e));
        }
      }
    }
    return columns;
  }

  /**
   * Method to get the list of parameters information from query which contains
   * parameters (?)
   * @param query query string which contain parameters
   * @return List<QueryParamsInfo>
   */
  public static List<QueryParamsInfo> getQueryParamsInfo(String query) {
    List<QueryParamsInfo> paramsInfo = null;
    // Every '?' character is counted wherever it appears in the text; a query with none, or an
    // empty query, gives null instead of an empty list.
    if (!StringUtils.isEmpty(query)) {
      int count = StringUtils.countMatches(query, "?");
      if (count > 0) {
        paramsInfo = new ArrayList<>();
        // For "a = ? and b = ?" this builds Param1 and Param2 with indexes 1 and 2, matching
        // JDBC's 1-based parameter positions.
        for (int i = 1; i <= count; i++) {
          QueryParamsInfo info = new QueryParamsInfo();
          info.setName(paramNamePrefix + i);
          info.setIndex(i);

          // Every parameter is typed as STRING
          info.setType(ColumnTypeType.STRING);
          paramsInfo.add(info);
        }
      }
    }
    return paramsInfo;
  }

  /**
   * Method to initialize the excel reader for provided sheet
   * @param path file path
   * @param sheetName sheet name
   * @throws DataSourceException
   */
  public static UnifiedReader initializeExcelReader(String path,
      String sheetName) throws DataSourceException {

    UnifiedReader excelFileReader = null;
    try {
      // A DBXException from opening the workbook or sheet is wrapped into DataSourceException; the
      // reader must later be released with closeReader.
      excelFileReader = new UnifiedReader(path, false, sheetName);
    } catch (DBXException e) {
      throw new DataSourceException(e);
    }
    return excelFileReader;
  }

  /**
   * This method closes the reader
   * @param excelFileReader UnifiedReader object
   */
  public static void closeReader(UnifiedReader excelFileReader) {
    if (excelFileReader != null) {
      try {
        // Errors from finish() are logged and not rethrown, so callers can use this inside finally
        // blocks.
        excelFileReader.finish();
      } catch (Exception e) {
        LOGGER.error(e);
      }
    }
  }

  /**
   * This method set delimiter as per specified delimiter value
   * @param delimiterTypeValue delimiter type value
   */
  public static String getDelimiterValue(String delimiterTypeValue) {
    String delimiter = null;
    // null and empty default to a comma, as Comma does. An unknown name returns null, and Custom
    // returns the word Custom itself rather than a delimiter character.
    if (delimiterTypeValue == null || delimiterTypeValue.isEmpty()
        || delimiterTypeValue.equals("Comma")) {
      delimiter = ",";
    } else if (delimiterTypeValue.equals("Tab")) {
      delimiter = "\t";
    } else if (delimiterTypeValue.equals("Whitespace")) {
      delimiter = " ";
    } else if (delimiterTypeValue.equals("Custom")) {
      delimiter = "Custom";
    }
    return delimiter;
  }

  /**
   * Method to get the headers information from excel template file
   * @param path Excel file path
   * @param sheetName sheet name
   * @param isHeader whether the header row holds the column names
   * @param headerRow header row
   * @param templateFixedHeaders fixed template headers
   * @return List<ColumnType>
   * @throws DataSourceException
   */
  public static List<ColumnType> getTemplateHeadersInfo(String path,
      String sheetName, boolean isHeader, Long headerRow,
      List<HeaderType> templateFixedHeaders) throws DataSourceException {

    UnifiedReader excelFileReader = null;
    File tempFile = null;
    List<ColumnType> columns = new ArrayList<ColumnType>();

    // The folder under java.io.tmpdir is named from the path's hash code followed by the current
    // time in milliseconds, which keeps separate calls apart.
    File tempFolder = new File(System.getProperty("java.io.tmpdir")
        + File.separator + path.hashCode() + System.currentTimeMillis());

    try {
      if (!tempFolder.exists()) {
        tempFolder.mkdir();
      }

      // The workbook is copied from its source location to a local file, and the reader opens that
      // copy.
      tempFile = CatalogFileUtil.copyFile(path, tempFolder);

      excelFileReader = initializeExcelReader(tempFile.getAbsolutePath(),
          sheetName);

      // Indexes are 1-based and shared by all three groups of columns, and the blank-name counter
      // is shared by fixed and sheet headers. With 2 fixed headers and a row whose
      // getLastCellNum() is 4, sheet cells 1 to 3 get indexes 3 to 5, SYS_USER gets 6 and
      // SYS_TIMESTAMP gets 7.
      int columnIndex = 1;
      int columnNamePostFix = 1;

      if (templateFixedHeaders != null) {
        for (HeaderType headerType : templateFixedHeaders) {
          ColumnType columnType = new ColumnType();
          String colName = DerbyReservedWordsHelper
              .getValidDerbyName(headerType.getName());
          if (colName == null || colName.isEmpty()) {
            colName = columnNamePrefix + (columnNamePostFix++);
          }
          columnType.setName(colName);
          columnType.setType(ColumnTypeType.STRING);
          columnType.setIndex(columnIndex++);
          columns.add(columnType);
        }
      }

      ExcelReaderRow row = null;
      // With headerRow null the first row is taken; otherwise rows are read until one whose number
      // is not below headerRow. If none qualifies, row is null and only fixed and system columns
      // are returned.
      while ((row = excelFileReader.getNextRow()) != null && headerRow != null
          && row.getRowNum() < headerRow) {
      }

      if (row != null) {

        for (int i = 1; i < row.getLastCellNum(); i++) {
          ExcelReaderCell cell = row.getCell(i);
          ColumnType columnType = new ColumnType();
          if (!isHeader) {
            // Without a header, the name comes from the running index, so the first sheet column
            // after 2 fixed headers is Column3.
            columnType.setName(columnNamePrefix + columnIndex);
          } else {
            String colName = DerbyReservedWordsHelper
                .getValidDerbyName(cell == null ? null : cell.getStringCellValue());
            if (colName == null || colName.isEmpty()) {
              colName = columnNamePrefix + (columnNamePostFix++);
            }
            columnType.setName(colName);
          }

          columnType.setIndex(columnIndex++);
          columnType.setType(ColumnTypeType.STRING);
          columns.add(columnType);
        }
      }

      // On every successful call the two system columns come last, even when the sheet yields no
      // row; they are flagged as system columns, and SYS_TIMESTAMP is typed TIMESTAMP.
      ColumnType sysColUserType = new ColumnType();
      sysColUserType.setName(SYS_USER);
      sysColUserType.setIndex(columnIndex++);
      sysColUserType.setType(ColumnTypeType.STRING);
      sysColUserType.setSystem(true);
      columns.add(sysColUserType);

      ColumnType sysColDateType = new ColumnType();
      sysColDateType.setName(SYS_TIMESTAMP);
      sysColDateType.setIndex(columnIndex++);
      sysColDateType.setType(ColumnTypeType.TIMESTAMP);
      sysColDateType.setSystem(true);
      columns.add(sysColDateType);

    } catch (Exception e) {
      // Errors are logged and then wrapped; this also covers failures of the copy and of the
      // reader setup.
      LOGGER.error(e);
      throw new DataSourceException(e);
    } finally {
      // The temporary copy is removed before its folder, because File.delete only removes an empty
      // directory.
      if (tempFile != null) {
        tempFile.delete();
      }
      if (tempFolder != null) {
        tempFolder.delete();
      }
      closeReader(excelFileReader);
    }
    return columns;
  }
}
