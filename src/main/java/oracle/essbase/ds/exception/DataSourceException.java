/*
 * Checked exception for datasource failures that may carry an error code. The constructors that
 * take an error code look up the code's message in its resource bundle, fill it with the given
 * arguments, and keep the cause's stack trace as a detailed message. The other constructors set
 * neither field.
 */
package oracle.essbase.ds.exception;

import java.text.MessageFormat;

import oracle.essbase.ds.util.DatasourceErrorCodeEnum;
import oracle.essbase.platform.util.ExceptionUtil;

public class DataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	private DatasourceErrorCodeEnum errorCodeEnum = null;
	private String detailedMessage = null;
	
	public DataSourceException(DatasourceErrorCodeEnum errorCode,
			Object... args) {
		this(null, errorCode, args);
	}

	public DataSourceException(Throwable cause,
			DatasourceErrorCodeEnum errorCode, Object... args) {
		super(getLocalizedMessageValue(errorCode, args), cause);
		this.errorCodeEnum = errorCode;
		this.detailedMessage = ExceptionUtil.getStackTrace(cause);
	}

	public DataSourceException() {
		super();
	}
	
	public DataSourceException(String message) {
		super(message);
	}

	public DataSourceException(Throwable cause) {
		super(cause);
	}

	public DataSourceException(String message, Throwable cause) {
		super(message, cause);
	}

	private static String getLocalizedMessageValue(
			DatasourceErrorCodeEnum errorCode, Object... args) {
		// MessageFormat fills placeholders such as {0} and {1} from args, in order.
		String msg = errorCode.getResourceBundle().getString(
				errorCode.getKey());
		return MessageFormat.format(msg, args);
	}

	/**
	 * errorCodeEnum is set only by the error-code constructors; on an instance built any other
	 * way, this dereferences null.
	 */
	public int getErrorCode() {
		return this.errorCodeEnum.getErrorCode();
	}

}
