/*
 * Tests the life of a delimited-file data source in one application: validation, saving,
 * case-insensitive lookup, copying, querying through its view, refused saves and deletion. The
 * second test checks three cases in validateAvailableDatasourceFields, each with its own error
 * code: a header row after the start row, an end row before the start row, and an empty column
 * list.
 */
package oracle.essbase.ds;

import static oracle.essbase.ds.TestCatalog.columns;
import static oracle.essbase.ds.TestCatalog.fileConnection;
import static oracle.essbase.ds.TestCatalog.rows;
import static oracle.essbase.ds.TestCatalog.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;

import oracle.essbase.ds.datasource.ColumnTypeType;
import oracle.essbase.ds.datasource.DataSourceType;
import oracle.essbase.ds.datasource.DelimitedFileDataSourceType;
import oracle.essbase.ds.exception.DataSourceException;
import oracle.essbase.ds.util.DatasourceErrorCodeEnum;

import org.junit.Test;

public class DataSourcesTest {

    @Test
    public void dataSourceLivesInItsApplicationSchemaUntilDeleted() throws Exception {
        write("/applications/RegionApp/region.txt", "x|y\nA|1\nB|2\nC|3\n");
        DataSourceService.saveConnection("RegionApp", fileConnection("regions", "/applications/RegionApp/region.txt"), true);
        // Arguments run name, connection, delimiter, header row, start row and end row, as the
        // comment on the query below spells out; the Custom delimiter takes the character set on
        // the next line.
        DelimitedFileDataSourceType ds = FileQueryTest.delimited("region", "RegionApp.regions", "Custom", 1, 2, 3L);
        ds.setCustomDelimiter("|");
        ds.setColumns(columns(0, "x", ColumnTypeType.STRING, "y", ColumnTypeType.DOUBLE));
        DataSourceService.validateAvailableDatasourceFields(ds);
        DataSourceService.saveDatasource("RegionApp", ds, false);

        // Both lookups ignore the case of the application and data source names.
        assertTrue(DataSourceService.datasourceExists("regionapp", "REGION"));
        assertFalse(DataSourceService.datasourceExists("regionapp", "nothing"));
        assertEquals(1, DataSourceService.getDatasourceList("RegionApp").size());
        DataSourceType stored = DataSourceService.getDatasource("RegionApp", "region");
        // copyDatasource must give a separate object that still carries the custom delimiter and
        // the column types.
        DelimitedFileDataSourceType copy = (DelimitedFileDataSourceType) DataSourceService.copyDatasource(stored);
        assertNotSame(stored, copy);
        assertEquals("|", copy.getCustomDelimiter());
        assertEquals(ColumnTypeType.DOUBLE, copy.getColumns().getColumn().get(1).getType());
        // start row 2 after the header skips A; end row 3 stops after B
        assertEquals(Arrays.asList(Arrays.asList("B", "2.0")), rows("SELECT x, y FROM RegionApp.region"));
        try {
            DataSourceService.saveDatasource("RegionApp", copy, false);
            fail("an existing data source was overwritten");
        } catch (DataSourceException e) {
            assertEquals(DatasourceErrorCodeEnum.DATASOURCE_EXISTS_ERROR.getErrorCode(), e.getErrorCode());
        }
        // The set holds a single element, so stored, copy and ds compare equal by value although
        // they are distinct objects.
        assertEquals(1, new HashSet<DataSourceType>(Arrays.asList(stored, copy, ds)).size());
        // an overwrite whose view Derby refuses (a column twice) leaves the stored definition
        copy.setColumns(columns(0, "x", ColumnTypeType.STRING, "x", ColumnTypeType.STRING));
        try {
            DataSourceService.saveDatasource("RegionApp", copy, true);
            fail("a view with a column twice was created");
        } catch (DataSourceException e) {
            assertEquals(DatasourceErrorCodeEnum.DATASOURCE_VIEW_ERROR.getErrorCode(), e.getErrorCode());
        }
        assertEquals(ColumnTypeType.DOUBLE, DataSourceService.getDatasource("RegionApp", "region").getColumns().getColumn().get(1).getType());

        // Deleting removes both the stored definition and its view, so querying the view
        // afterwards fails with a cause that says it does not exist.
        DataSourceService.deleteDatasource("RegionApp", "region");
        assertTrue(DataSourceService.getDatasourceList("RegionApp").isEmpty());
        try {
            rows("SELECT * FROM RegionApp.region");
            fail("the view outlived its data source");
        } catch (DataSourceException e) {
            assertTrue(e.getCause().getMessage().contains("does not exist"));
        }
    }

    @Test
    public void invalidDataSourcesAreRefused() throws Exception {
        // Header row 2 with start row 1 must fail with DATASOURCE_INVALID_HEADERROW.
        DelimitedFileDataSourceType ds = FileQueryTest.delimited("bad", "c", "Comma", 2, 1, null);
        ds.setColumns(columns(0, "a", ColumnTypeType.STRING));
        assertRefused(ds, DatasourceErrorCodeEnum.DATASOURCE_INVALID_HEADERROW);
        // End row 2 before start row 3 must fail with DATASOURCE_INVALID_ENDROW even though no
        // columns are set, so this check is reported ahead of the column check.
        ds = FileQueryTest.delimited("bad", "c", "Comma", 1, 3, 2L);
        assertRefused(ds, DatasourceErrorCodeEnum.DATASOURCE_INVALID_ENDROW);
        ds = FileQueryTest.delimited("bad", "c", "Comma", 1, 1, null);
        // columns(0) with no name and type pairs gives an empty column list.
        ds.setColumns(columns(0));
        assertRefused(ds, DatasourceErrorCodeEnum.DATASOURCE_INVALID_COLUMNINFO);
    }

    /**
     * Fails the test if validation passes; otherwise it compares only the error code, not the
     * message.
     */
    private static void assertRefused(DataSourceType ds, DatasourceErrorCodeEnum code) {
        try {
            DataSourceService.validateAvailableDatasourceFields(ds);
            fail("accepted: " + code);
        } catch (DataSourceException e) {
            assertEquals(code.getErrorCode(), e.getErrorCode());
        }
    }
}
