/*
 * Stand-in for an entry of a catalog folder listing.
 */
package oracle.essbase.catalog.dbaccess.beans;

public class TreeNode {

    private final String name;
    private final FileType type;
    private final String fullPath;

    public TreeNode(String name, FileType type, String fullPath) {
        this.name = name;
        this.type = type;
        this.fullPath = fullPath;
    }

    public String getName() {
        return name;
    }

    public FileType getType() {
        return type;
    }

    public String getFullPath() {
        return fullPath;
    }
}
