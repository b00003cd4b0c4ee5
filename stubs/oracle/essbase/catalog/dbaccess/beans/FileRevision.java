/*
 * Stand-in for the revision details of a catalog file: who changed it last and when.
 */
package oracle.essbase.catalog.dbaccess.beans;

public class FileRevision {

    private final String updatedBy;
    private final long updatedTime;

    public FileRevision(String updatedBy, long updatedTime) {
        this.updatedBy = updatedBy;
        this.updatedTime = updatedTime;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }
}
