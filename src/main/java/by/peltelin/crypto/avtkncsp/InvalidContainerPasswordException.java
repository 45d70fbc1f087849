/*
 * Exception for a wrong container password, extending TokenException. Every constructor delegates
 * straight to super: the overloads that omit a message substitute MSG, while those given one pass
 * it through with any int code and cause.
 */
package by.peltelin.crypto.avtkncsp;

public class InvalidContainerPasswordException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 327735028441967323L;
	/**
	 * Fixed text sent to super by the four constructors that receive no message.
	 */
	private static final String MSG = "Invalid container password";

	public InvalidContainerPasswordException() {
		super(MSG);
	}

	public InvalidContainerPasswordException(int code) {
		super(code, MSG);
	}

	public InvalidContainerPasswordException(int code, Throwable cause) {
		super(code, MSG, cause);
	}

	public InvalidContainerPasswordException(int code, String message) {
		super(code, message);
	}

	public InvalidContainerPasswordException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public InvalidContainerPasswordException(String message) {
		super(message);
	}

	public InvalidContainerPasswordException(Throwable cause) {
		super(MSG, cause);
	}

	public InvalidContainerPasswordException(String message, Throwable cause) {
		super(message, cause);
	}

}
