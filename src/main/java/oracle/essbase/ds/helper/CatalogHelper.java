/*
 * Static helpers over the catalog object manager singleton that store, read and inspect catalog
 * entries by path. A full path is a location, the catalog separator, then a key, and most helpers
 * build or split paths that way before calling the manager.
 */
package oracle.essbase.ds.helper;

import java.io.InputStream;
import java.util.List;

import oracle.essbase.catalog.api.objectmgmt.CatalogObjectManager;
import oracle.essbase.catalog.dbaccess.beans.FileType;
import oracle.essbase.catalog.dbaccess.beans.TreeNode;
import oracle.essbase.catalog.util.CatalogFileUtil;
import oracle.essbase.catalog.util.Constants;
import oracle.essbase.catalog.util.EssCatalogErrorCodeEnum;
import oracle.essbase.catalog.util.EssCatalogException;

public class CatalogHelper {
	
	private CatalogHelper() {}
	
	/**
	 * Overwrite is passed as true, so an existing file with the same key is replaced. The returned
	 * string is the location plus a trailing separator; it does not include fileKey.
	 */
	public static String save(String location, FileType fileType, String fileKey, InputStream inputStream) throws EssCatalogException {
		CatalogObjectManager.getInstance().addFileUnder(location, fileKey, fileType, inputStream, null, true);
		return location + Constants.CATALOG_PATH_SEPERATOR;
	}

	/**
	 * Returns null, rather than throwing, when the file is absent, whether the exists check says
	 * so or the read reports PATH_NOTEXIST; any other catalog error is rethrown.
	 */
	public static InputStream get(String location, String fileKey) throws EssCatalogException {
		String fullPath = location + Constants.CATALOG_PATH_SEPERATOR + fileKey;
		CatalogObjectManager com = CatalogObjectManager.getInstance();
		InputStream inputStream = null;
		try {
			if (CatalogFileUtil.exists(fullPath)) {
				inputStream = com.getFileContent(fullPath,-1);	
			}			
		}
		catch (EssCatalogException exc) {
			if (exc.getErrorCode() == EssCatalogErrorCodeEnum.PATH_NOTEXIST.getErrorCode()) {
				inputStream = null;
			}
			else {
				throw exc;
			}
		}
		
		return inputStream;
	}
	
	public static InputStream get(String fullPath) throws EssCatalogException {
		CatalogObjectManager com = CatalogObjectManager.getInstance();
		return com.getFileContent(fullPath,-1);
	}
	
	public static String getPath(String fullPath) throws EssCatalogException {
		CatalogObjectManager com = CatalogObjectManager.getInstance();
		return com.getAbsoluteFilePath(fullPath);
	}
	
	/**
	 * Examples: "a", "/a" and "a/" return true without a lookup (no slash, leading slash, trailing
	 * slash). For "x/b", it lists "x" and returns true only if a child named "b", compared
	 * ignoring case, is a folder.
	 */
	public static boolean isFolder(String fullPath) throws EssCatalogException {
		int index = fullPath.lastIndexOf('/');
		if (index <= 0 || index == (fullPath.length()-1)) {
			return true;
		}
		
		String locPath = fullPath.substring(0, index);
		if(locPath.length() == fullPath.length()) {
			return true;
		}
		
		String folderKey = fullPath.substring(index+1);
		CatalogObjectManager com = CatalogObjectManager.getInstance();
		List<TreeNode> nodes = com.listFiles(locPath, null, false);
		// A null listing for the parent is treated as "not a folder".
		if (nodes == null) {
			return false;
		}
		
		for (TreeNode node : nodes) {
			if (node.getName().equalsIgnoreCase(folderKey) && node.getType()== FileType.FOLDER) {
				return true;
			}			
		}
		
		return false;
	}
}
