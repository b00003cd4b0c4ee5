/*
 * Tests per-application connection storage through DataSourceService: saving, reading back,
 * listing, refusing duplicate and empty names, and deleting. The first test expects the stored
 * connections.xml under TestCatalog.root() not to hold the password as plain text, while
 * getConnection still returns it. It also expects lookups to ignore the case of application and
 * connection names. The last test needs a fixed order: a data source that uses a connection must
 * be deleted before that connection can be.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.root;
import static oracle.essbase.ds.TestCatalog.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.essbase.ds.connection.DBConnectionType;
import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;

import org.junit.Test;

public class ConnectionsTest {

    @Test
    public void connectionsAreSavedListedAndDeletedPerApplication() throws Exception {
        DBConnectionType db = new DBConnectionType();
        db.setName("warehouse");
        db.setDbDriver("org.postgresql.Driver");
        db.setDbURL("jdbc:postgresql://localhost/wh");
        db.setHost("localhost");
        db.setPort(5432);
        db.setUser("scott");
        db.setPassword("tiger-secret");
        // Saved twice with overwrite true; the second save must neither fail nor add an entry, as
        // the count of 2 below shows. The object's password must still read as plain text after
        // saving.
        DataSourceService.saveConnection("ConnApp", db, true);
        assertEquals("tiger-secret", db.getPassword());
        DataSourceService.saveConnection("ConnApp", db, true);
        DataSourceService.saveConnection("ConnApp", fileConnection("Files", "/shared/files/a.csv"), true);

        String xml = new String(Files.readAllBytes(new File(root(), "applications/ConnApp/connections.xml").toPath()),
                StandardCharsets.UTF_8);
        assertFalse(xml.contains("tiger-secret"));
        // Upper-case names still find the connection saved as ConnApp and warehouse.
        DBConnectionType back = (DBConnectionType) DataSourceService.getConnection("CONNAPP", "WAREHOUSE");
        assertEquals("tiger-secret", back.getPassword());
        assertEquals("jdbc:postgresql://localhost/wh", back.getDbURL());
        assertEquals(2, DataSourceService.getConnectionList("ConnApp").size());
        assertTrue(DataSourceService.getConnectionList("OtherApp").isEmpty());

        try {
            // This name differs from the saved Files only in case, so with overwrite false it
            // counts as a duplicate and DATASOURCE_CONN_EXISTS_ERROR is expected.
            DataSourceService.saveConnection("ConnApp", fileConnection("files", "/x.csv"), false);
            fail("a second connection of the same name was saved");
        } catch (DataSourceException e) {
            assertEquals(DatasourceErrorCodeEnum.DATASOURCE_CONN_EXISTS_ERROR.getErrorCode(), e.getErrorCode());
        }
        // Deleting by the lower-case name removes Files, leaving only warehouse in the list.
        DataSourceService.deleteConnection("ConnApp", "files");
        assertEquals(1, DataSourceService.getConnectionList("ConnApp").size());
        try {
            DataSourceService.getConnection("ConnApp", "files");
            fail("a deleted connection was found");
        } catch (DataSourceException e) {
            assertEquals("Connection files does not exist.", e.getMessage());
        }
    }

    @Test
    public void emptyNameIsRefusedWithItsMessage() {
        try {
            // A null application is passed, as for global connections elsewhere; both the empty
            // name and the all-blank name must be refused with the same message.
            DataSourceService.saveConnection(null, fileConnection("", "/x.csv"), true);
            fail();
        } catch (DataSourceException e) {
            assertEquals("The connection name is empty.", e.getMessage());
        }
        try {
            DataSourceService.saveConnection(null, fileConnection("   ", "/x.csv"), true);
            fail("a blank name was saved");
        } catch (DataSourceException e) {
            assertEquals("The connection name is empty.", e.getMessage());
        }
    }

    @Test
    public void connectionUsedByDataSourceIsNotDeleted() throws Exception {
        write("/applications/UseApp/data.csv", "a,b\n1,2\n");
        DataSourceService.saveConnection("UseApp", fileConnection("datafile", "/applications/UseApp/data.csv"), true);
        // The data source names its connection as UseApp.datafile, the application-qualified form,
        // which ties it to the connection the delete below must refuse to remove.
        oracle.essbase.ds.datasource.DelimitedFileDataSourceType ds =
                FileQueryTest.delimited("usedata", "UseApp.datafile", "Comma", 1, 1, null);
        ds.setColumns(columns(0, "a", ColumnTypeType.STRING, "b", ColumnTypeType.STRING));
        DataSourceService.saveDatasource("UseApp", ds, true);
        try {
            DataSourceService.deleteConnection("UseApp", "datafile");
            fail("a connection in use was deleted");
        } catch (DataSourceException e) {
            assertEquals(DatasourceErrorCodeEnum.DATASOURCE_CONN_DELETE_FAIL_DS_EXISTS.getErrorCode(), e.getErrorCode());
        }
        DataSourceService.deleteDatasource("UseApp", "usedata");
        DataSourceService.deleteConnection("UseApp", "datafile");
        assertTrue(DataSourceService.getConnectionList("UseApp").isEmpty());
    }
}
