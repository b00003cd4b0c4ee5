package oracle.essbase.excel.reader;

/**
 * Routes messages by level either to a wrapper logger or to standard output. The constructor only
 * checks whether a class of the given name can be loaded. Each level method forwards to the
 * wrapper when that check passed and a wrapper is set, and otherwise prints the message with a
 * level prefix such as "Warn: ".
 */
public class GenericLogger
{
    private boolean loggerExists = true;
    private CommonLoggerWrapper commonLoggerWrapper = null;

    public GenericLogger()
    {
        try
        {
            Class.forName("oracle.essbase.platform.util.CommonLogger");
        }
        catch (ClassNotFoundException e)
        {
            // A missing class sends every message to standard output.
            this.loggerExists = false;
        }
    }

    public void debug(String message)
    {
        if (this.loggerExists && (this.commonLoggerWrapper != null))
            this.commonLoggerWrapper.debug(message);
        else
            System.out.println("Debug: " + message);
    }

    public void error(String message)
    {
        if (this.loggerExists && (this.commonLoggerWrapper != null))
            this.commonLoggerWrapper.error(message);
        else
            System.out.println("Error: " + message);
    }

    public void info(String message)
    {
        if (this.loggerExists && (this.commonLoggerWrapper != null))
            this.commonLoggerWrapper.info(message);
        else
            System.out.println("Info: " + message);
    }

    public void warn(String message)
    {
        if (this.loggerExists && (this.commonLoggerWrapper != null))
            this.commonLoggerWrapper.warn(message);
        else
            System.out.println("Warn: " + message);
    }
}
