/*
 * Stand-in for the exception helper of the server platform this library runs in.
 */
package oracle.essbase.platform.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    private static final CommonLogger LOGGER = CommonLogger.createLogger(ExceptionUtil.class);

    private ExceptionUtil() {
    }

    /** Logs the throwable and throws it. */
    public static <T extends Throwable> void logAndThrow(T t) throws T {
        LOGGER.error(t);
        throw t;
    }

    /** The stack trace as text; null for a null throwable. */
    public static String getStackTrace(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
