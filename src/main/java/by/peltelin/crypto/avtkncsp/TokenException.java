package by.peltelin.crypto.avtkncsp;

/**
 * Base class of the token errors, with the error code reported by the device
 */
public class TokenException extends Exception {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -6143276105183742617L;

	private final int code;

	public TokenException(String message) {
		this(0, message);
	}

	public TokenException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public TokenException(int code, String message) {
		super(message);
		this.code = code;
	}

	public TokenException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
