package welrenex;

import org.json.JSONTokener;

/**
 * Reads JSON text value by value.
 */
public class JsonTokenizer extends JSONTokener {

    public JsonTokenizer(String json) {
        super(json);
    }
}
