package welrenex;

/**
 * Keeps values by key: get(key) reads one, put(key, value) writes one.
 */
public interface PropertyStore<K, V> {

    V get(K key);

    void put(K key, V value) throws AdClientException;
}
