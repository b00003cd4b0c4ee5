/*
 * Stand-in for the server's file catalog: catalog paths ("/a/b/file.xml") are files and
 * folders under the directory named by essbase.catalog.root (default "catalog").
 * Each path segment is matched ignoring case, as the server's catalog does.
 */
package oracle.essbase.catalog.api.objectmgmt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.essbase.catalog.dbaccess.beans.FileType;
import oracle.essbase.catalog.dbaccess.beans.TreeNode;
import oracle.essbase.catalog.util.EssCatalogException;

public class CatalogObjectManager {

    private static final CatalogObjectManager INSTANCE = new CatalogObjectManager();

    private CatalogObjectManager() {
    }

    public static CatalogObjectManager getInstance() {
        return INSTANCE;
    }

    /** Writes the stream as location/name, creating missing folders. */
    public void addFileUnder(String location, String name, FileType type, InputStream content,
                             Object unused, boolean overwrite) throws EssCatalogException {
        File target = resolve(location + "/" + name);
        if (target.exists() && !overwrite) {
            throw new EssCatalogException("PATH.EXISTS", new String[] {location + "/" + name});
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(content, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new EssCatalogException("IO.ERROR", new String[] {location + "/" + name, e.getMessage()});
        }
    }

    public InputStream getFileContent(String path, long revision) throws EssCatalogException {
        File file = existing(path);
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new EssCatalogException("IO.ERROR", new String[] {path, e.getMessage()});
        }
    }

    public String getAbsoluteFilePath(String path) throws EssCatalogException {
        return existing(path).getAbsolutePath();
    }

    /** The entries of a folder, with their sub-folders' entries when recursive; null when not a folder. */
    public List<TreeNode> listFiles(String path, FileType filter, boolean recursive) throws EssCatalogException {
        File folder = resolve(path);
        if (!folder.isDirectory()) {
            return null;
        }
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (File child : list(folder)) {
            FileType type = FileType.of(child);
            if (filter == null || filter == type) {
                nodes.add(new TreeNode(child.getName(), type, prefix + child.getName()));
            }
            if (recursive && type == FileType.FOLDER) {
                nodes.addAll(listFiles(prefix + child.getName(), filter, true));
            }
        }
        return nodes;
    }

    /** The file on disk for a catalog path; it may not exist. */
    public File resolve(String path) {
        File file = new File(System.getProperty("essbase.catalog.root", "catalog"));
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            File next = new File(file, segment);
            for (File child : list(file)) {
                if (child.getName().equalsIgnoreCase(segment)) {
                    next = child;
                    break;
                }
            }
            file = next;
        }
        return file;
    }

    private File existing(String path) throws EssCatalogException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new EssCatalogException("PATH.NOTEXIST", new String[] {path});
        }
        return file;
    }

    private static File[] list(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }
}
