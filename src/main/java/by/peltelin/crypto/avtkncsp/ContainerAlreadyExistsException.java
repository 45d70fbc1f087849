/*
 * Exception for a container that already exists, built on TokenException. Each constructor
 * forwards its arguments to the TokenException constructor of the same shape. Where no message is
 * given, MSG is passed in its place.
 */
package by.peltelin.crypto.avtkncsp;

public class ContainerAlreadyExistsException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 2933175782133293192L;
	/**
	 * Default message, used by the no-argument, code-only, code-and-cause and cause-only
	 * constructors.
	 */
	private static final String MSG = "Container already exists";

	public ContainerAlreadyExistsException() {
		super(MSG);
	}

	public ContainerAlreadyExistsException(int code) {
		super(code, MSG);
	}

	public ContainerAlreadyExistsException(int code, Throwable cause) {
		super(code, MSG, cause);
	}

	public ContainerAlreadyExistsException(int code, String message) {
		super(code, message);
	}

	public ContainerAlreadyExistsException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public ContainerAlreadyExistsException(String message) {
		super(message);
	}

	public ContainerAlreadyExistsException(Throwable cause) {
		super(MSG, cause);
	}

	public ContainerAlreadyExistsException(String message, Throwable cause) {
		super(message, cause);
	}

}
