package welrenex;

/**
 * An ad could not be solicited, rendered or loaded.
 */
public class AdException extends Exception {

    public AdException(String message) {
        super(message);
    }

    public AdException(String message, Throwable cause) {
        super(message, cause);
    }
}
