/*
 * Stand-in for the security exception of the server platform this library runs in.
 */
package oracle.essbase.platform.util;

public class PlatformSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public PlatformSecurityException(String message) {
        super(message);
    }
}
