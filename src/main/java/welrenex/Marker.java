package welrenex;

/**
 * Marker interface without methods.
 */
public interface Marker {

}
