/*
 * Checks DataSourceService.testConnection on file, JDBC, BI and cube connections. For each kind, a
 * working connection must pass, and a broken one must raise a DataSourceException whose chain of
 * messages names the reason. File data comes from TestCatalog.write, database connections from
 * DatabaseSourcesTest and cube connections from CubeSourcesTest, so the system properties those
 * helpers read must be set.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.write;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import oracle.essbase.ds.connection.ConnectionType;
import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.exception.DataSourceException;

import org.junit.Test;

public class ConnectionCheckTest {

    @Test
    public void eachKindOfConnectionIsTestedAndAWrongValueReported() throws Exception {
        write("/shared/files/present.csv", "a\n1\n");
        DataSourceService.testConnection(fileConnection("f", "/shared/files/present.csv"));
        assertRefused(fileConnection("f", "/shared/files/absent.csv"), "absent.csv");

        DataSourceService.testConnection(DatabaseSourcesTest.pgConnection("pg"));
        DBConnectionType badDb = DatabaseSourcesTest.pgConnection("pg");
        badDb.setPassword("wrong");
        assertRefused(badDb, "password authentication failed");

        DataSourceService.testConnection(DatabaseSourcesTest.biConnection(DatabaseSourcesTest.PASSWORD));
        assertRefused(DatabaseSourcesTest.biConnection("wrong"), "password authentication failed");

        // Creates the cube root directory named by the system property before the localhost cube
        // check; CubeSourcesTest writes its cube files under the same directory, and mkdirs does
        // nothing when it already exists.
        new File(System.getProperty("essbase.cube.root")).mkdirs();
        DataSourceService.testConnection(CubeSourcesTest.cubeConnection("c", "localhost"));
        assertRefused(CubeSourcesTest.cubeConnection("c", "nohost"), "Cannot connect to cube server nohost:9000");
    }

    private static void assertRefused(ConnectionType conn, String reason) {
        try {
            DataSourceService.testConnection(conn);
            fail("accepted a wrong " + conn.getType() + " connection");
        } catch (DataSourceException e) {
            StringBuilder messages = new StringBuilder();
            // Walks the whole cause chain because the reason, such as the driver's authentication
            // message, may sit on a wrapped cause rather than on the top exception; joining every
            // message lets one contains check cover them all, and the joined text doubles as the
            // failure message.
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            assertTrue(messages.toString(), messages.toString().contains(reason));
        }
    }
}
