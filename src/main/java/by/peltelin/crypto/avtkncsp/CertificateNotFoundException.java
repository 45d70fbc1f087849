/*
 * Exception for a certificate that cannot be found, built on TokenException. Constructors without
 * a message argument pass MSG to the matching TokenException constructor; the rest forward the
 * caller's message, int code and cause unchanged.
 */
package by.peltelin.crypto.avtkncsp;

public class CertificateNotFoundException extends TokenException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 9175848728142626658L;
	/**
	 * Default text for every constructor that takes no message.
	 */
	private static final String MSG = "Certificate not found";

	public CertificateNotFoundException() {
		super(MSG);
	}

	public CertificateNotFoundException(int code) {
		super(code, MSG);
	}

	public CertificateNotFoundException(int code, Throwable cause) {
		super(code, MSG, cause);
	}

	public CertificateNotFoundException(int code, String message) {
		super(code, message);
	}

	public CertificateNotFoundException(int code, String message, Throwable cause) {
		super(code, message, cause);
	}

	public CertificateNotFoundException(String message) {
		super(message);
	}

	public CertificateNotFoundException(Throwable cause) {
		super(MSG, cause);
	}

	public CertificateNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
