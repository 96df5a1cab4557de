package welrenex;

/**
 * Keeps values by key: a(key) reads one, a(key, value) writes one.
 */
public interface PropertyStore<K, V> {

    V a(K key);

    void a(K key, V value) throws AdException2;
}
