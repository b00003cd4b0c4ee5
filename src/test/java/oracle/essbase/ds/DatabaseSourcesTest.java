/*
 * Tests database-backed data sources against a PostgreSQL server named by the pg.host, pg.port,
 * pg.user and pg.password system properties, using a database named after the user. createTable
 * rebuilds a three-row orders table before the tests. pgConnection and biConnection build
 * connections that ConnectionCheckTest reuses. The tests cover JDBC queries with ? parameters, a
 * WHERE on the view passed on to the source (run against an in-memory H2 database), a connection
 * looked up through JNDI, a BI connection, and column discovery from a query.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import oracle.essbase.ds.connection.BIConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.constants.ResultTypeEnum;
import oracle.essbase.ds.datasource.BIDataSourceType;
import oracle.essbase.ds.datasource.ColumnType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.DBDataSourceType;
import oracle.essbase.ds.datasource.DatasourceTypes;
import oracle.essbase.ds.resultset.DBResultSet;
import oracle.essbase.ds.resultset.QueryParamsInfo;

import org.junit.BeforeClass;
import org.postgresql.ds.PGSimpleDataSource;
import org.junit.Test;

public class DatabaseSourcesTest {

    static final String HOST = System.getProperty("pg.host");
    /**
     * Integer.parseInt throws on a missing pg.port, so the class does not load without it.
     */
    static final int PORT = Integer.parseInt(System.getProperty("pg.port"));
    static final String USER = System.getProperty("pg.user");
    static final String PASSWORD = System.getProperty("pg.password");

    @BeforeClass
    public static void createTable() throws Exception {
        // The database name in the URL is the user name; the Connection and the Statement both
        // close when the block ends.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + USER, USER, PASSWORD);
             Statement s = c.createStatement()) {
            // Dropping first lets the table be rebuilt on every run; the North row has a NULL day,
            // which the BI test expects back as null.
            s.execute("DROP TABLE IF EXISTS orders");
            s.execute("CREATE TABLE orders (region varchar(20), amount numeric(10,2), day date)");
            s.execute("INSERT INTO orders VALUES ('East', 10, '2024-01-15'), ('West', 25.5, '2024-02-01'), ('North', 7, NULL)");
        }
    }

    static DBConnectionType pgConnection(String name) {
        DBConnectionType conn = new DBConnectionType();
        conn.setName(name);
        conn.setDbDriver("org.postgresql.Driver");
        conn.setDbURL("jdbc:postgresql://" + HOST + ":" + PORT + "/" + USER);
        conn.setHost(HOST);
        conn.setPort(PORT);
        conn.setUser(USER);
        conn.setPassword(PASSWORD);
        return conn;
    }

    @Test
    public void jdbcSourceTakesParametersAndRestriction() throws Exception {
        DataSourceService.saveConnection(null, pgConnection("pg"), true);
        DBDataSourceType ds = new DBDataSourceType();
        ds.setName("orders_ds");
        ds.setType(DatasourceTypes.JDBC);
        ds.setConnection("pg");
        ds.setQuery("SELECT region AS \"REGION\", amount AS \"AMOUNT\" FROM orders WHERE region <> ? AND amount > CAST(? AS numeric)");
        // getQueryParamsInfo yields one entry per ? in order; the run below overrides Param2 and
        // thereby changes the amount bound, so the second ? is the one named Param2.
        List<QueryParamsInfo> params = DataSourceService.getQueryParamsInfo(ds.getQuery());
        params.get(0).setDefaultValue("North");
        params.get(1).setDefaultValue("0");
        ds.setQueryParams(params);
        // The first argument of columns is the starting index, and 1 matches JDBC's one-based
        // column numbers; the names are upper case to match the quoted aliases.
        ds.setColumns(columns(1, "REGION", ColumnTypeType.STRING, "AMOUNT", ColumnTypeType.DOUBLE));
        DataSourceService.saveDatasource(null, ds, true);

        QueryBean bean = new QueryBean();
        bean.setResultType(ResultTypeEnum.ARRAY);
        bean.setQuery("SELECT region, amount FROM orders_ds ORDER BY region");
        // Param2 set to 15 replaces the default 0: North is excluded by the first default, East
        // has only 10, so West with 25.5 is the single row.
        bean.setParamMap(Collections.<String, Object>singletonMap("Param2", 15));
        List<ResultsRow> data = DataSourceService.executeQuery(bean).getData();
        assertEquals(1, data.size());
        assertEquals(Arrays.asList("West", "25.5"), data.get(0).getRowElements());
        // Without a map both defaults apply, North and 0, which leaves East and West.
        bean.setParamMap(null);
        assertEquals(2, DataSourceService.executeQuery(bean).getData().size());
    }

    /**
     * Derby hands a WHERE on the view to the source query as "SELECT * FROM (query) WHERE ...", a
     * derived table without a name, which PostgreSQL before 16 refuses: H2 takes it here.
     */
    @Test
    public void whereOnTheViewReachesTheSourceAsRestriction() throws Exception {
        String url = "jdbc:h2:mem:restrict;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "sa"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE items (name VARCHAR(10), qty INT)");
            s.execute("INSERT INTO items VALUES ('a', 1), ('b', 5), ('c', 9)");
        }
        DBConnectionType conn = new DBConnectionType();
        conn.setName("h2");
        conn.setDbDriver("org.h2.Driver");
        conn.setDbURL(url);
        conn.setUser("sa");
        conn.setPassword("sa");
        DataSourceService.saveConnection(null, conn, true);
        DBDataSourceType ds = new DBDataSourceType();
        ds.setName("items_ds");
        ds.setType(DataSourceService.getDatasourceTypeFromConnection(conn));
        ds.setConnection("h2");
        ds.setQuery("SELECT name AS NAME, qty AS QTY FROM items");
        ds.setColumns(columns(1, "NAME", ColumnTypeType.STRING, "QTY", ColumnTypeType.DOUBLE));
        DataSourceService.saveDatasource(null, ds, true);

        final List<String> sent = new ArrayList<String>();
        // Collects the messages logged on DBResultSet's logger, which the test expects to include
        // the SQL sent to the source.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                sent.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(DBResultSet.class.getName()).addHandler(handler);
        try {
            assertEquals(Arrays.asList(Arrays.asList("c", "9.0")), rows("SELECT name, qty FROM items_ds WHERE qty > 6"));
        } finally {
            Logger.getLogger(DBResultSet.class.getName()).removeHandler(handler);
        }
        // Exactly one statement is logged, and it must wrap the data source query as a derived
        // table, with the WHERE on QTY moved inside it.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches("(?s).*SELECT \\* FROM \\(SELECT name AS NAME, qty AS QTY FROM items\\) WHERE .*QTY.* > 6.*"));

        ds.setName("qty_ds");
        // Starting the index at 2 keeps only the second source column, so this view holds just the
        // quantities.
        ds.setColumns(columns(2, "QTY", ColumnTypeType.DOUBLE));
        DataSourceService.saveDatasource(null, ds, true);
        assertEquals(Arrays.asList(Arrays.asList("1.0"), Arrays.asList("5.0"), Arrays.asList("9.0")), rows("SELECT * FROM qty_ds"));
    }

    @Test
    public void jndiDataSourceConnectionIsQueried() throws Exception {
        PGSimpleDataSource pg = new PGSimpleDataSource();
        pg.setUrl("jdbc:postgresql://" + HOST + ":" + PORT + "/" + USER);
        pg.setUser(USER);
        pg.setPassword(PASSWORD);
        // Binds a PostgreSQL DataSource under jdbc/orders_pool in the InitialContext; the
        // connection below names it through setDatasource instead of a driver and URL.
        new InitialContext().rebind("jdbc/orders_pool", pg);
        DBConnectionType conn = new DBConnectionType();
        conn.setName("pooled");
        conn.setDatasource("jdbc/orders_pool");
        conn.setHost(HOST);
        conn.setPort(PORT);
        conn.setService(USER);
        conn.setUser(USER);
        conn.setPassword(PASSWORD);
        DataSourceService.saveConnection("Jndi", conn, true);
        DBDataSourceType ds = new DBDataSourceType();
        ds.setName("pooled_orders");
        ds.setType(DatasourceTypes.ORACLE);
        ds.setConnection("Jndi.pooled");
        ds.setQuery("SELECT region AS \"REGION\" FROM orders ORDER BY region");
        ds.setColumns(columns(1, "REGION", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("Jndi", ds, true);
        assertEquals(Arrays.asList(Arrays.asList("East"), Arrays.asList("North"), Arrays.asList("West")),
                rows("SELECT * FROM Jndi.pooled_orders"));
    }

    static BIConnectionType biConnection(String password) {
        BIConnectionType bi = new BIConnectionType();
        bi.setName("bi");
        bi.setHost(HOST);
        bi.setPort(PORT);
        bi.setUser(USER);
        bi.setPassword(password);
        return bi;
    }

    @Test
    public void biSourceIsQueriedThroughTheBiDriver() throws Exception {
        DataSourceService.saveConnection(null, biConnection(PASSWORD), true);
        BIDataSourceType ds = new BIDataSourceType();
        ds.setName("bi_days");
        // The type is derived from the saved global bi connection instead of being set by hand.
        ds.setType(DataSourceService.getDatasourceTypeFromConnection(null, "bi"));
        ds.setConnection("bi");
        ds.setQuery("SELECT region AS \"REGION\", day AS \"DAY\" FROM orders ORDER BY region");
        // A null application looks up the global connection; discovery reports the day column as
        // STRING, so the saved column list below sets DATE by hand.
        List<ColumnType> cols = DataSourceService.getSourceColumns(null, "bi",
                Collections.<String, Object>singletonMap("query", ds.getQuery()));
        assertEquals("REGION", cols.get(0).getName());
        assertEquals(ColumnTypeType.STRING, cols.get(1).getType());
        ds.setColumns(columns(1, "REGION", ColumnTypeType.STRING, "DAY", ColumnTypeType.DATE));
        DataSourceService.saveDatasource(null, ds, true);
        // North's NULL day comes back as null, not as text.
        assertEquals(Arrays.asList(Arrays.asList("East", "2024-01-15"), Arrays.asList("North", null),
                Arrays.asList("West", "2024-02-01")), rows("SELECT * FROM bi_days"));
    }

    @Test
    public void dbSourceColumnsComeFromTheQuery() throws Exception {
        // getSourceColumns also accepts an unsaved connection object directly.
        List<ColumnType> cols = DataSourceService.getSourceColumns(pgConnection("pgcols"),
                Collections.<String, Object>singletonMap("query", "SELECT region, amount, day AS year FROM orders"));
        assertEquals(3, cols.size());
        assertEquals("region", cols.get(0).getName());
        assertEquals(ColumnTypeType.DOUBLE, cols.get(1).getType());
        // Unaliased region keeps its lower-case name, but the alias year comes back wrapped in
        // double quotes; indexes count from 1, so the third column has index 3.
        assertEquals("\"year\"", cols.get(2).getName());
        assertEquals(3, cols.get(2).getIndex());
    }
}
