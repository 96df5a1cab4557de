package welrenex;

/**
 * A part of the ad client (store, schema, module, encoder) failed.
 */
public class AdException2 extends Exception {

    public AdException2(String message) {
        super(message);
    }

    public AdException2(String message, Throwable cause) {
        super(message, cause);
    }
}
