/*
 * Stand-in for the file-type checks of the server's file catalog.
 */
package oracle.essbase.catalog.util;

import oracle.essbase.catalog.dbaccess.beans.FileType;

public class FileValidator {

    private FileValidator() {
    }

    /** True for a file of any type, false for a folder. */
    public static boolean checkIfFileType(FileType type) {
        return type != null && type != FileType.FOLDER;
    }
}
