/*
 * Immutable, serializable holder of a string key and value; both are set once in the constructor
 * and are not checked, so either may be null.
 */
package welrenex;

import java.io.Serializable;

public final class Pair implements Serializable {

    /**
     * A fixed id keeps serialized pairs readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = -7005991155640609510L;

    private final String key;
    private final String value;

    public Pair(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
}
