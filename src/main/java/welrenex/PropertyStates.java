package welrenex;

import java.util.Map;

/**
 * The properties an ad was loaded with.
 */
public final class PropertyStates {

    private final Map<String, String> properties;

    public PropertyStates(Map<String, String> properties) {
        this.properties = properties;
    }
}
