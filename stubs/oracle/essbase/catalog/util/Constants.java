/*
 * Stand-in for the constants of the server's file catalog.
 */
package oracle.essbase.catalog.util;

public class Constants {

    public static final String CATALOG_PATH_SEPERATOR = "/";
    public static final String APPLICATION_PATH = "/applications";
    public static final String DATASOURCES_PATH = "/shared/datasources";
    public static final String CONNECTIONS_PATH = "/shared/connections";

    private Constants() {
    }
}
