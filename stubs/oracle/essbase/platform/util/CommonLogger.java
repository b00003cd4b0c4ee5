/*
 * Stand-in for the logger of the server platform this library runs in.
 * Writes through java.util.logging; a message key found in the
 * CommonLoggerMessages bundle is replaced by its text, any other text is logged as given.
 */
package oracle.essbase.platform.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonLogger {

    private static final String BUNDLE = "oracle.essbase.platform.resources.CommonLoggerMessages";

    private final Logger logger;

    private CommonLogger(Class<?> owner) {
        logger = Logger.getLogger(owner.getName());
    }

    public static CommonLogger createLogger(Class<?> owner) {
        return new CommonLogger(owner);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(String message, Object[] args) {
        log(Level.FINE, message, args);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(String message, Object[] args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Throwable t) {
        logger.log(Level.WARNING, String.valueOf(t), t);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Object[] args) {
        log(Level.SEVERE, message, args);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t), t);
    }

    public String getFormattedMessage(String key, String[] args) {
        return format(key, args);
    }

    private void log(Level level, String message, Object[] args) {
        if (logger.isLoggable(level)) {
            logger.log(level, format(message, args));
        }
    }

    private static String format(String key, Object[] args) {
        String text = key;
        try {
            text = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            // not a key: the text is logged as given
        }
        return (args == null || text == null) ? text : MessageFormat.format(text, args);
    }
}
