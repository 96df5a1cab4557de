package welrenex;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a slot's "k=v;k=v" settings. A value may hold "=", segments without one are skipped, and
 * null reads as no settings.
 */
public final class ParamParser {

    public static Map<String, String> parse(String config) {
        Map<String, String> map = new HashMap<String, String>();
        if (config == null) {
            return map;
        }
        for (String segment : config.split(";")) {
            int eq = segment.indexOf('=');
            if (eq > 0) {
                map.put(segment.substring(0, eq), segment.substring(eq + 1));
            }
        }
        return map;
    }
}
