/*
 * Tests cube data sources whose data are CSV files written under the cube root directory. Each
 * subdirectory acts as an application and each file as a cube, as the listing test expects Demo
 * and Sample, then Basic and Other, from the localhost connection on port 9000. makeCubes runs
 * once before the tests, and cubeConnection also serves ConnectionCheckTest. The tests cover
 * column discovery from an MDX query, reading that query through a view, listing, and refusing to
 * delete a global connection that is in use.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.essbase.ds.connection.EssbaseConnectionType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnsType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.datasource.EssbaseDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.helper.EssbaseDataSourceHelper;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class CubeSourcesTest {

    /**
     * Read once at class load; a missing cube root property makes the File constructor throw a
     * NullPointerException, so the class fails to load.
     */
    static final File CUBES = new File(System.getProperty("essbase.cube.root"));

    @BeforeClass
    public static void makeCubes() throws Exception {
        write("Sample/Basic.csv", "Year,Market,Product,Sales\nJan,East,Cola,10\nJan,East,Tea,5\nFeb,East,Cola,7\n"
                + "Jan,West,Cola,3\nMar,West,Tea,4\n");
        write("Sample/Other.csv", "Year,Sales\nJan,1\n");
        write("Demo/Plan.csv", "Scenario,Sales\nBudget,1\n");
    }

    /**
     * Paths are relative to CUBES, unlike TestCatalog.write; parent directories are created so an
     * application directory need not exist yet.
     */
    static void write(String path, String text) throws Exception {
        File file = new File(CUBES, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static EssbaseConnectionType cubeConnection(String name, String host) {
        EssbaseConnectionType conn = new EssbaseConnectionType();
        conn.setName(name);
        conn.setHost(host);
        conn.setPort(9000);
        conn.setUser("admin");
        conn.setPassword("secret");
        return conn;
    }

    @Test
    public void mdxSourceGivesRowMembersAndOneColumnPerColumnTuple() throws Exception {
        EssbaseConnectionType conn = cubeConnection("cube", "localhost");
        DataSourceService.saveConnection("Sample", conn, true);
        String mdx = "SELECT {Jan, Feb} ON COLUMNS, {East, West} ON ROWS FROM Sample.Basic WHERE (Cola)";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("query", mdx);
        params.put("application", "Sample");
        params.put("cube", "Basic");
        // With one row axis and two column tuples, the expected columns are the row dimension
        // Market followed by one column per column member, Jan then Feb.
        List<ColumnType> columns = DataSourceService.getSourceColumns("Sample", "cube", params);
        assertEquals(Arrays.asList("Market", "Jan", "Feb"),
                Arrays.asList(columns.get(0).getName(), columns.get(1).getName(), columns.get(2).getName()));

        EssbaseDataSourceType ds = new EssbaseDataSourceType();
        ds.setName("cola");
        ds.setType(DatasourceTypes.ESSBASE);
        ds.setConnection("Sample.cube");
        ds.setApplication("Sample");
        ds.setCube("Basic");
        ds.setMdxQuery(mdx);
        ds.setColumns(new ColumnsType());
        ds.getColumns().getColumn().addAll(columns);
        DataSourceService.saveDatasource("Sample", ds, true);
        // Cells come back as doubles in text. For Cola, East has Jan 10 and Feb 7, and West has
        // Jan 3; Basic.csv has no Feb Cola row for West, so that cell reads #Missing.
        assertEquals(Arrays.asList(Arrays.asList("East", "10.0", "7.0"), Arrays.asList("West", "3.0", "#Missing")),
                rows("SELECT * FROM Sample.cola"));

        ds.setName("cola_feb");
        // Removing index 1 drops Jan, leaving Market, Feb; then Feb is taken out and reinserted at
        // the front, giving Feb, Market. The expected rows follow this column order, not the
        // query's.
        ds.getColumns().getColumn().remove(1);
        ds.getColumns().getColumn().add(0, ds.getColumns().getColumn().remove(1));
        DataSourceService.saveDatasource("Sample", ds, true);
        assertEquals(Arrays.asList(Arrays.asList("7.0", "East"), Arrays.asList("#Missing", "West")),
                rows("SELECT * FROM Sample.cola_feb"));

        ds.setName("cola_mar");
        // Renaming the first column to Mar asks for a member that the query's column axis lacks.
        // The save still succeeds, and the failure only comes when the view is read, naming the
        // column in upper case.
        ds.getColumns().getColumn().get(0).setName("Mar");
        DataSourceService.saveDatasource("Sample", ds, true);
        try {
            rows("SELECT * FROM Sample.cola_mar");
            fail("a column the query does not give was filled");
        } catch (DataSourceException e) {
            assertTrue(ExceptionUtils.getFullStackTrace(e).contains("Column MAR is not a column of data source cola_mar"));
        }
    }

    @Test
    public void applicationsAndCubesAreListed() throws Exception {
        EssbaseConnectionType conn = cubeConnection("cube", "localhost");
        assertEquals(Arrays.asList("Demo", "Sample"), DataSourceService.getApplications(conn));
        assertEquals(Arrays.asList("Basic", "Other"), DataSourceService.getCubes(conn, "Sample"));
        // The two path helpers append /japi and /agent to the base URL.
        assertEquals("http://h/essbase/japi", EssbaseDataSourceHelper.toJAPIPath("http://h/essbase"));
        assertEquals("http://h/essbase/agent", EssbaseDataSourceHelper.toAgentPath("http://h/essbase"));
    }

    @Test
    public void globalConnectionIsNotDeletedWhileAnApplicationUsesIt() throws Exception {
        // A null application saves the connection globally; the data source in Demo then refers to
        // it by the bare name shared_cube instead of Application.name.
        DataSourceService.saveConnection(null, cubeConnection("shared_cube", "localhost"), true);
        EssbaseDataSourceType ds = new EssbaseDataSourceType();
        ds.setName("plan");
        ds.setType(DatasourceTypes.ESSBASE);
        ds.setConnection("shared_cube");
        ds.setApplication("Demo");
        ds.setCube("Plan");
        ds.setMdxQuery("SELECT {Sales} ON COLUMNS, {Budget} ON ROWS FROM Demo.Plan");
        ds.setColumns(TestCatalog.columns(1, "Scenario", oracle.essbase.ds.datasource.ColumnTypeType.STRING,
                "Sales", oracle.essbase.ds.datasource.ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Demo", ds, true);
        assertEquals(Arrays.asList(Arrays.asList("Budget", "1.0")), rows("SELECT * FROM Demo.plan"));
        try {
            DataSourceService.deleteConnection(null, "shared_cube");
            fail("a connection used in application Demo was deleted");
        } catch (DataSourceException e) {
            assertEquals(DatasourceErrorCodeEnum.DATASOURCE_CONN_DELETE_FAIL_DS_EXISTS.getErrorCode(), e.getErrorCode());
        }
        DataSourceService.deleteDatasource("Demo", "plan");
        DataSourceService.deleteConnection(null, "shared_cube");
        assertTrue(DataSourceService.getConnectionList(null).stream().noneMatch(c -> c.getName().equals("shared_cube")));
    }
}
