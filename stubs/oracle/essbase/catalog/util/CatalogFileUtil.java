/*
 * Stand-in for the file helpers of the server's file catalog.
 */
package oracle.essbase.catalog.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.essbase.catalog.api.objectmgmt.CatalogObjectManager;
import oracle.essbase.catalog.dbaccess.beans.FileRevision;

public class CatalogFileUtil {

    private CatalogFileUtil() {
    }

    public static boolean exists(String path) {
        return path != null && CatalogObjectManager.getInstance().resolve(path).exists();
    }

    public static boolean isFolder(String path) {
        return path != null && CatalogObjectManager.getInstance().resolve(path).isDirectory();
    }

    /** Copies a catalog file into a local directory and returns the copy. */
    public static File copyFile(String path, File dir) throws EssCatalogException {
        File source = existing(path);
        File copy = new File(dir, source.getName());
        try {
            Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new EssCatalogException("IO.ERROR", new String[] {path, e.getMessage()});
        }
        return copy;
    }

    /** Who last changed the file (its owner on disk) and when, in milliseconds. */
    public static FileRevision getFileDetails(String path) throws EssCatalogException {
        File file = existing(path);
        try {
            return new FileRevision(Files.getOwner(file.toPath()).getName(), file.lastModified());
        } catch (IOException e) {
            throw new EssCatalogException("IO.ERROR", new String[] {path, e.getMessage()});
        }
    }

    /** The file of an existing catalog path; PATH.NOTEXIST otherwise. */
    private static File existing(String path) throws EssCatalogException {
        return new File(CatalogObjectManager.getInstance().getAbsoluteFilePath(path));
    }
}
