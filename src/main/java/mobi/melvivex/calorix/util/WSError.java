package mobi.melvivex.calorix.util;

/**
 * An error the server reported for a call (type is the API method), or one met on the way to it
 * (code 11: server unavailable). Callers catch it after Exception and throw it undeclared, so it
 * is an unchecked Throwable that is no Exception.
 */
public class WSError extends Error {

	private static final long serialVersionUID = 1L;

	private final String type;
	private final Integer code;

	public WSError(String type, String message, int code) {
		super(message);
		this.type = type;
		this.code = code;
	}

	public Integer getCode() {
		return code;
	}

	public String getType() {
		return type;
	}
}
