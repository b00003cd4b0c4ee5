/*
 * Stand-in for the error codes of the server's file catalog.
 */
package oracle.essbase.catalog.util;

public enum EssCatalogErrorCodeEnum {

    PATH_NOTEXIST(1, "PATH.NOTEXIST", "Path {0} does not exist"),
    PATH_EXISTS(2, "PATH.EXISTS", "Path {0} already exists"),
    IO_ERROR(3, "IO.ERROR", "Catalog read or write failed for {0}: {1}");

    private final int errorCode;
    private final String key;
    private final String message;

    EssCatalogErrorCodeEnum(int errorCode, String key, String message) {
        this.errorCode = errorCode;
        this.key = key;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    static EssCatalogErrorCodeEnum fromKey(String key) {
        for (EssCatalogErrorCodeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return IO_ERROR;
    }

    String getMessage() {
        return message;
    }
}
