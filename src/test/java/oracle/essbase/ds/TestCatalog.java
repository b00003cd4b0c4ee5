package oracle.essbase.ds;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.essbase.ds.connection.ConnectionTypes;
import oracle.essbase.ds.connection.FileConnectionType;
import oracle.essbase.ds.constants.ResultTypeEnum;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.ColumnsType;

/** Test helpers: files in the catalog set by the build (essbase.catalog.root) and short-hand builders. */
public final class TestCatalog {

    private TestCatalog() {
    }

    public static File root() {
        return new File(System.getProperty("essbase.catalog.root", "catalog"));
    }

    /** Writes text as a catalog file and returns its catalog path. */
    public static String write(String path, String text) throws IOException {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    public static FileConnectionType fileConnection(String name, String path) {
        FileConnectionType conn = new FileConnectionType();
        conn.setName(name);
        conn.setType(ConnectionTypes.FILE);
        conn.setPath(path);
        return conn;
    }

    /** Columns named and typed in order, indexed from the given first index. */
    public static ColumnsType columns(int firstIndex, Object... nameTypePairs) {
        ColumnsType columns = new ColumnsType();
        for (int i = 0; i < nameTypePairs.length; i += 2) {
            ColumnType c = new ColumnType();
            c.setName((String) nameTypePairs[i]);
            c.setType((ColumnTypeType) nameTypePairs[i + 1]);
            c.setIndex(firstIndex + i / 2);
            columns.getColumn().add(c);
        }
        return columns;
    }

    /** Runs SQL with ARRAY results and returns the rows as lists of strings. */
    public static List<List<String>> rows(String sql) throws Exception {
        QueryBean bean = new QueryBean();
        bean.setQuery(sql);
        bean.setResultType(ResultTypeEnum.ARRAY);
        List<List<String>> rows = new ArrayList<List<String>>();
        for (ResultsRow row : DataSourceService.executeQuery(bean).getData()) {
            rows.add(row.getRowElements());
        }
        return rows;
    }
}
