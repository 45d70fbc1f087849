/*
 * Exception for a wrong PKCS#8 password, a TokenException subclass. Constructors mirror the
 * TokenException overloads, filling in MSG when the caller supplies no message and passing code
 * and cause along as given.
 */
package by.peltelin.crypto.avtkncsp;

public class InvalidPKCS8PasswordException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -3102795524583440855L;
	private static final String MSG = "Invalid PKCS#8 password";

	public InvalidPKCS8PasswordException() {
		super(MSG);
	}

	public InvalidPKCS8PasswordException(int code) {
		super(code, MSG);
	}

	public InvalidPKCS8PasswordException(int code, Throwable cause) {
		super(code, MSG, cause);
	}

	public InvalidPKCS8PasswordException(int code, String message) {
		super(code, message);
	}

	public InvalidPKCS8PasswordException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public InvalidPKCS8PasswordException(String message) {
		super(message);
	}

	/**
	 * Wraps another Throwable while keeping MSG as the message text.
	 */
	public InvalidPKCS8PasswordException(Throwable cause) {
		super(MSG, cause);
	}

	public InvalidPKCS8PasswordException(String message, Throwable cause) {
		super(message, cause);
	}

}
