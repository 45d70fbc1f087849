/*
 * Signals that no token could be found, as a TokenException subtype. Constructors without a
 * message supply the default text, optionally with a numeric code and a cause.
 */
package by.peltelin.crypto.avtkncsp;

public class TokenNotFoundException extends TokenException {

    private static final long serialVersionUID = 1373905813079242040L;

    private static final String MSG = "Token not found";

    public TokenNotFoundException() {
        super(MSG);
    }

    public TokenNotFoundException(int code) {
        super(code, MSG);
    }

    public TokenNotFoundException(int code, Throwable cause) {
        super(code, MSG, cause);
    }

    public TokenNotFoundException(int code, String message) {
        super(code, message);
    }

    public TokenNotFoundException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public TokenNotFoundException(String message) {
        super(message);
    }

    /**
     * Uses the default text, not the cause's message.
     */
    public TokenNotFoundException(Throwable cause) {
        super(MSG, cause);
    }

    public TokenNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
