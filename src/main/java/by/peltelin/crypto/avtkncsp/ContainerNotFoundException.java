/*
 * Exception for a container that cannot be found, a TokenException subclass. Its constructors only
 * delegate to TokenException, supplying MSG whenever the caller passes no message text of its own.
 */
package by.peltelin.crypto.avtkncsp;

public class ContainerNotFoundException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -8275579957966313523L;
	private static final String MSG = "Container not found";

	public ContainerNotFoundException() {
		super(MSG);
	}

	public ContainerNotFoundException(int code) {
		super(code, MSG);
	}

	public ContainerNotFoundException(int code, Throwable cause) {
		super(code, MSG, cause);
	}

	public ContainerNotFoundException(int code, String message) {
		super(code, message);
	}

	public ContainerNotFoundException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	/**
	 * A caller's message replaces MSG entirely; nothing is appended to it.
	 */
	public ContainerNotFoundException(String message) {
		super(message);
	}

	public ContainerNotFoundException(Throwable cause) {
		super(MSG, cause);
	}

	public ContainerNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
