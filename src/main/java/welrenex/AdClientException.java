package welrenex;

/**
 * A part of the ad client (store, schema, module, encoder) failed.
 */
public class AdClientException extends Exception {

    public AdClientException(String message) {
        super(message);
    }

    public AdClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
