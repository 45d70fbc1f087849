/*
 * Exception for an invalid token state, built on TokenException. The constructors hold no logic
 * beyond delegating to super, passing MSG whenever no explicit message is given.
 */
package by.peltelin.crypto.avtkncsp;

public class InvalidTokenStateException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -2747276716963823606L;
	private static final String MSG = "Invalid token state";
	
	public InvalidTokenStateException() {
		super(MSG);
	}

	public InvalidTokenStateException(int code) {
		super(code, MSG);
	}

	public InvalidTokenStateException(int code, Throwable cause) {
		super(code, MSG, cause);
	}
	
	/**
	 * An explicit message overrides MSG here; the code goes to super alongside it.
	 */
	public InvalidTokenStateException(int code, String message) {
		super(code, message);
	}

	public InvalidTokenStateException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public InvalidTokenStateException(String message) {
		super(message);
	}

	public InvalidTokenStateException(Throwable cause) {
		super(MSG, cause);
	}

	public InvalidTokenStateException(String message, Throwable cause) {
		super(message, cause);
	}

}
