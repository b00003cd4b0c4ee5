/*
 * Reads table rows for a data source from Excel workbooks (.xlsx or .xlsm) in the catalog, taken
 * from one file or from the matching files in a folder. initializeReader copies the workbooks into
 * a new temp directory and opens the first one. initNextSheet reads the named header cells from
 * the rows above the data and holds back the first data row. readRecord builds each record from
 * the header values, the file's owner and update time, and the row's cells, in the order of
 * dsColumnActualIndexMap, and moves to the next file when one runs out or reaches endRow.
 * closeReader finishes the reader and deletes the temp directory.
 */
package oracle.essbase.ds.resultset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.catalog.api.objectmgmt.CatalogObjectManager;
import oracle.essbase.catalog.dbaccess.beans.FileRevision;
import oracle.essbase.catalog.dbaccess.beans.TreeNode;
import oracle.essbase.catalog.util.CatalogFileUtil;
import oracle.essbase.catalog.util.EssCatalogException;
import oracle.essbase.catalog.util.FileValidator;
import oracle.essbase.ds.constants.DataSourceConstants;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.HeaderType;
import oracle.essbase.ds.datasource.TemplateDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.DataSourceUtil;
import oracle.essbase.ds.helper.DerbyReservedWordsHelper;
import oracle.essbase.ds.manager.DataSourceConnectionManager;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.excel.reader.ExcelReaderRow;
import oracle.essbase.excel.reader.UnifiedReader;
import oracle.essbase.excel.util.DBXException;
import oracle.essbase.platform.util.CommonLogger;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.util.CellReference;

public class TemplateResultSet extends FileResultSet implements DSResultSet {
  private static CommonLogger LOGGER = CommonLogger.createLogger(DataSourceConnectionManager.class);
  /**
   * The 1-based row from the data source, default 1: with headerRow it is the header row, without
   * it the first data row, as worked out in initNextSheet.
   */
  private int startRow = -1;
  /**
   * The maximum number of rows consumed per file, compared with currentRowIndex; -1 means no
   * limit.
   */
  private int endRow = -1;
  private int startCol = 0;
  private int endCol = -1;
  private int currentRowIndex = 0;
  private String sheetName;  
  private UnifiedReader excelReader = null;
  private List<HeaderType> headers = null;
  private String excelPath = null;
  private List<FileDetails> files;
  private int currentFileIndex = 0;
  private boolean headerRow;
  /**
   * Maps each header name to the cell read for it in the current file; its size also marks where
   * data columns begin in readRecord.
   */
  private Map<String, Cell> headerValues = null;
  private ExcelReaderRow pendingRow = null;
  private String sysUser = "";
  private long sysTimeStamp = System.currentTimeMillis();
  /**
   * A per-instance directory holding copies of the workbooks; it is removed in closeReader.
   */
  private File tmpDir = null;
  
  /**
   * The temp copy of one workbook, with the catalog revision's updater and update time, which fill
   * the SYS_USER and SYS_TIMESTAMP columns for that file's rows.
   */
  private class FileDetails {
    private File file;
    private String owner;
    private long lastModifiedTime;
    
    public FileDetails() {}
    
    public FileDetails(File file, String owner, long lastModifiedTime) {
      this.file = file;
      this.owner = owner;
      this.lastModifiedTime = lastModifiedTime;
    }

    public File getFile() {
      return file;
    }

    public void setFile(File file) {
      this.file = file;
    }

    public String getOwner() {
      return owner;
    }

    public void setOwner(String owner) {
      this.owner = owner;
    }

    public long getLastModifiedTime() {
      return lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
      this.lastModifiedTime = lastModifiedTime;
    }
  }
  
  /**
   * The data source and column names are stored before initialize runs, since initialize is given
   * only the schema name.
   */
  public TemplateResultSet(String schemaName, DataSourceType ds,
      String[] VTIColumns) throws DataSourceException {
    this.dataSource = ds;
    this.VTIColumns = VTIColumns;
    initialize(schemaName);
  }

  @Override
  protected Cell[] readRecord() throws DataSourceException {
    try {
      // With no workbooks, excelReader was never opened, so the code returns here before touching
      // it.
      if (files.isEmpty()) {
        return null;
      }
      // currentRowIndex counts every row pulled from the current file, header and skipped rows
      // included, and resets per file, so endRow limits each file separately: with endRow 10,
      // reading stops once ten rows are consumed.
      if (endRow != -1 && currentRowIndex >= endRow) {
        // On the last file the limit ends the whole result set; otherwise the next file is opened
        // and its row count starts again at zero.
        if (currentFileIndex >= files.size() - 1) {
          return null;
        }
        currentFileIndex++;
        excelReader.finish();
        initNextSheet();
      }
      ExcelReaderRow row = nextRow();
      
      // Files are advanced until one yields a row or the files end.
      while(row == null && currentFileIndex < files.size()-1) {
        currentFileIndex++;
        excelReader.finish();
        initNextSheet();
        row = nextRow();
      }
      
      if(row == null) {
        return null;
      }

      // Cells are filled in the iteration order of dsColumnActualIndexMap, and j advances only for
      // a column that yields a cell.
      Cell[] returnCell = new Cell[VTIColumns.length];
      int j = 0;
      for (String colname : dsColumnActualIndexMap.keySet()) {
        Integer actualColIndex = dsColumnActualIndexMap.get(colname);
        if (colname.equalsIgnoreCase(DataSourceUtil.SYS_USER)) {
          returnCell[j++] = new Cell(sysUser, false);
        } else if (colname.equalsIgnoreCase(DataSourceUtil.SYS_TIMESTAMP)) {
          returnCell[j++] = new Cell(sysTimeStamp, false);
        } else if (actualColIndex != null && actualColIndex >= 0) {
          // endCol -1 means no upper bound but the sheet's; startCol is always 1 after
          // initializeReader.
          if (actualColIndex >= startCol && (endCol == -1 || actualColIndex <= endCol+1)) {
            // Indexes 1 through the header count select header values by column name; later
            // indexes select sheet cells shifted down by that count, so with 2 headers, index 3
            // reads row.getCell(1).
            if (actualColIndex <= headerValues.size()) {
              returnCell[j] = headerValues.get(colname);
            } else {
              returnCell[j] = ExcelResultSet.getCellValue(row.getCell(actualColIndex-headerValues.size()));
            }
            j++;
          } else {
            throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_COLUMN_INDEX_OUTSIDERANGE_ERROR, 
                new String[] {colname, String.valueOf(startRow), String.valueOf(endRow), dataSource.getName()});
          }
        } else {
          throw new DataSourceException(DatasourceErrorCodeEnum.DATASOURCE_INVALID_INDEX, new String[] {
              Integer.toString(actualColIndex), dataSource.getName() });
        }
      }
      currentRowIndex++;
      return returnCell;
    } catch (Exception e) {
      throw new DataSourceException(e, DatasourceErrorCodeEnum.DATASOURCE_NEXT_RECORD_ERROR, new String[] {dataSource.getName() });
    }
  }
  
  /** The data row kept by initNextSheet, then the reader's rows. */
  private ExcelReaderRow nextRow() {
    ExcelReaderRow row = pendingRow != null ? pendingRow : excelReader.getNextRow();
    pendingRow = null;
    return row;
  }

  /**
   * Opens the current file's sheet and resets the per-file state. It then consumes the rows above
   * the data, recording header cell values, and stops at the first data row, which is left in
   * pendingRow.
   */
  private void initNextSheet() throws DataSourceException {
    excelReader = DataSourceUtil.initializeExcelReader(files.get(currentFileIndex).getFile().getAbsolutePath(), sheetName);
    currentRowIndex = 0;
    pendingRow = null;
    headerValues =  new LinkedHashMap<String, Cell>();
    // Each row from this file carries this file's update time and updater.
    sysTimeStamp = files.get(currentFileIndex).getLastModifiedTime();
    sysUser = files.get(currentFileIndex).getOwner();
    
    // Groups header cells by 0-based row, then column: a header at cell "B3" lands under row 2,
    // column 1, so one pass over the rows finds them all.
    Map<Integer, Map<Integer, String>> rowRefs = new HashMap<Integer, Map<Integer, String>>();
    for (HeaderType header : headers) {
      headerValues.put(DerbyReservedWordsHelper.getValidDerbyName(header.getName()), null);
      CellReference ref = new CellReference(header.getCell());
      if (rowRefs.containsKey(ref.getRow())) {
        Map<Integer, String> columns = rowRefs.get(ref.getRow());
        columns.put((int) ref.getCol(), DerbyReservedWordsHelper.getValidDerbyName(header.getName()));
      } else {
        Map<Integer, String> columns = new HashMap<Integer, String>();
        columns.put((int) ref.getCol(), DerbyReservedWordsHelper.getValidDerbyName(header.getName()));
        rowRefs.put(ref.getRow(), columns);
      }
    }
    
    // Rows up to the last row above the data are skipped and scanned for header cells.
    ExcelReaderRow row = excelReader.getNextRow();
    while (row != null) {
      // The last row above the data (0-based): startRow 5 gives 4 with a header row, 3 without.
      int lastRowAboveData = 0;
      if (headerRow) {
        lastRowAboveData = startRow -1;
      } else {
        lastRowAboveData = startRow-2;
      }
      // A row past it is the first data row, kept for readRecord and counted there.
      if (row.getRowNum() > lastRowAboveData) {
        pendingRow = row;
        break;
      }
      currentRowIndex++;
      if (rowRefs.containsKey(row.getRowNum())) {
        for (int column: rowRefs.get(row.getRowNum()).keySet()) {
          // The cell is fetched with the 0-based column from CellReference plus one, matching the
          // offset readRecord uses for data cells.
          Cell cell = ExcelResultSet.getCellValue(row.getCell(column+1));
          String headerName = rowRefs.get(row.getRowNum()).get(column);
          headerValues.put(headerName, cell);
        }
      }
      // The row just above the data ends the scan once its header cells are read.
      if (row.getRowNum() == lastRowAboveData) {
        break;
      }
      row = excelReader.getNextRow();
    }
  }

  @Override
  protected void initializeReader() throws DataSourceException {
    TemplateDataSourceType ds = (TemplateDataSourceType)dataSource;
    // With the defaults (startRow 1, headerRow set), sheet row 0 is the header row and data starts
    // at row 1; without headerRow, data starts at row 0.
    startRow = ds.getStartRow() != null? ds.getStartRow().intValue(): 1;
    endRow = ds.getEndRow() != null? ds.getEndRow().intValue(): -1;
    sheetName = ds.getSheet();
    headerRow = ds.getHeaderRow() > 0;
    // Column indexes are checked from 1 with no upper bound, so readRecord only rejects indexes of
    // 0 or less.
    startCol = 1;
    endCol = -1;
    headers = (ds.getHeaders() != null)? ds.getHeaders().getHeader(): new ArrayList<HeaderType>();
    
    //Create tmp file storage
    try {
      // The directory name joins the path's hash code and the current time in milliseconds, so two
      // readers of the same path at different moments get separate directories.
      tmpDir = new File(System.getProperty("java.io.tmpdir") + File.separator + filePath.hashCode() + System.currentTimeMillis());
      if(!tmpDir.exists()) {
        tmpDir.mkdir();
      }      
    
      files = new ArrayList<FileDetails>();    
      if(!CatalogFileUtil.isFolder(filePath)) {
        // A single file is copied before its extension is checked, so a non-workbook copy still
        // lands in tmpDir and is deleted with it.
        File tmpFile = CatalogFileUtil.copyFile(filePath, tmpDir);
        FileRevision fr = CatalogFileUtil.getFileDetails(filePath);
        // Extension checks ignore case; other names are not added.
        if(tmpFile.getName().toLowerCase().endsWith(DataSourceConstants.XLSM_FORMAT) || tmpFile.getName().toLowerCase().endsWith(DataSourceConstants.XLSX_FORMAT)) {
          files.add(new FileDetails(tmpFile, fr.getUpdatedBy(), fr.getUpdatedTime()));
        }
      } else {
        List<TreeNode> fileObjs = CatalogObjectManager.getInstance().listFiles(filePath,null, false);
        for(TreeNode node : fileObjs) {
          // In a folder, only nodes that pass checkIfFileType and carry a workbook extension are
          // copied; files are read in listing order.
          if(FileValidator.checkIfFileType(node.getType())) {
            if(node.getName().toLowerCase().endsWith(DataSourceConstants.XLSM_FORMAT) || node.getName().toLowerCase().endsWith(DataSourceConstants.XLSX_FORMAT)) {
              File file = CatalogFileUtil.copyFile(node.getFullPath(), tmpDir);
              FileRevision fr = CatalogFileUtil.getFileDetails(node.getFullPath());
              files.add(new FileDetails(file, fr.getUpdatedBy(), fr.getUpdatedTime()));
            }
          }
        }
      }
      currentFileIndex = 0;
      // A folder without workbooks gives no rows.
      if (!files.isEmpty()) {
        initNextSheet();
      }
    } catch (EssCatalogException e) {
      throw new DataSourceException(e);
    }
   
  }

  @Override
  protected void closeReader() throws DataSourceException {
    if(excelReader != null) {
      try {
        excelReader.finish();
      } catch (DBXException e) {
        LOGGER.warn(e);
      }
    }
    
    if(tmpDir != null) {
      try {
        FileUtils.deleteDirectory(tmpDir);
      } catch (IOException e) {
        LOGGER.error(e);
      }
    }
  }
}
