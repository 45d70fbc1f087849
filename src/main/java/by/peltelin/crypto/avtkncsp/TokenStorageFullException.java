/*
 * Signals that a token has no room left to store data, as a TokenException subtype. Constructors
 * without a message fill in the default text, optionally with a numeric code and a cause.
 */
package by.peltelin.crypto.avtkncsp;

public class TokenStorageFullException extends TokenException {

    private static final long serialVersionUID = -6983826112857170579L;

    private static final String MSG = "Token storage full";

    public TokenStorageFullException() {
        super(MSG);
    }

    public TokenStorageFullException(int code) {
        super(code, MSG);
    }

    public TokenStorageFullException(int code, Throwable cause) {
        super(code, MSG, cause);
    }

    public TokenStorageFullException(int code, String message) {
        super(code, message);
    }

    public TokenStorageFullException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public TokenStorageFullException(String message) {
        super(message);
    }

    /**
     * Uses the default text rather than the cause's message, so the exception reads the same
     * whatever the cause.
     */
    public TokenStorageFullException(Throwable cause) {
        super(MSG, cause);
    }

    public TokenStorageFullException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
