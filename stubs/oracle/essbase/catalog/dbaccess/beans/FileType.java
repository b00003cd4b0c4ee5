/*
 * Stand-in for the file types of the server's file catalog, told by extension.
 */
package oracle.essbase.catalog.dbaccess.beans;

import java.io.File;

public enum FileType {
    FOLDER, XML, XLSX, XLSM, XLS, CSV, TXT, OTHER;

    /** The type of a file or folder on disk. */
    public static FileType of(File file) {
        if (file.isDirectory()) {
            return FOLDER;
        }
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        for (FileType type : values()) {
            if (type != FOLDER && type != OTHER && type.name().equals(ext)) {
                return type;
            }
        }
        return OTHER;
    }
}
