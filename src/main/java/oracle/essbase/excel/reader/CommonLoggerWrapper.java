/*
 * Instance wrapper that forwards debug, info, error and warn messages to one shared static
 * CommonLogger created for ExcelHandlingUtil.
 */
package oracle.essbase.excel.reader;

import oracle.essbase.platform.util.CommonLogger;

public class CommonLoggerWrapper {

	private static final CommonLogger LOG = CommonLogger.createLogger(ExcelHandlingUtil.class);

	public CommonLoggerWrapper() {

	}

	public void debug(String message) {
		LOG.debug(message);
	}

	public void info(String message) {
		LOG.info(message);
	}

	public void error(String message) {
		LOG.error(message);
	}

	public void warn(String message) {
		LOG.warn(message);
	}

}
