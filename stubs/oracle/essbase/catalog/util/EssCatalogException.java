/*
 * Stand-in for the exception of the server's file catalog.
 */
package oracle.essbase.catalog.util;

import java.text.MessageFormat;

public class EssCatalogException extends Exception {

    private static final long serialVersionUID = 1L;

    private final EssCatalogErrorCodeEnum code;

    public EssCatalogException(String key, String[] args) {
        this(EssCatalogErrorCodeEnum.fromKey(key), args);
    }

    private EssCatalogException(EssCatalogErrorCodeEnum code, String[] args) {
        super(MessageFormat.format(code.getMessage(), (Object[]) args));
        this.code = code;
    }

    public int getErrorCode() {
        return code.getErrorCode();
    }
}
