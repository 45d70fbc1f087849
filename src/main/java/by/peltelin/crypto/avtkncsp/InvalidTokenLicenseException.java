/*
 * Exception for an invalid token license, extending TokenException. All eight constructors call
 * the TokenException constructor with the same argument shape, using MSG as the message unless the
 * caller provides one.
 */
package by.peltelin.crypto.avtkncsp;

public class InvalidTokenLicenseException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3989892440661421948L;
	private static final String MSG = "Invalid token license";

	public InvalidTokenLicenseException() {
		super(MSG);
	}
	
	/**
	 * A numeric code with the default MSG text, both handed to super.
	 */
	public InvalidTokenLicenseException(int code) {
		super(code, MSG);
	}

	public InvalidTokenLicenseException(int code, Throwable cause) {
		super(code, MSG, cause);
	}
	
	public InvalidTokenLicenseException(int code, String message) {
		super(code, message);
	}

	public InvalidTokenLicenseException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public InvalidTokenLicenseException(String message) {
		super(message);
	}

	public InvalidTokenLicenseException(Throwable cause) {
		super(MSG, cause);
	}

	public InvalidTokenLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
