package welrenex;

/**
 * Loads what a key names: a schema map for a URL, a module for a slot.
 */
public interface AdSourceProvider {

    Object load(Object key) throws AdClientException;

    boolean isReady(Object key);
}
