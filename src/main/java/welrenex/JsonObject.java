/*
 * Wraps an org.json object in the same way JsonArray wraps an array. Values are unwrapped on put
 * and wrapped on get, and JSONException becomes the unchecked JsonException. Text is parsed
 * through JsonTokenizer, so malformed input surfaces as JsonException from the constructor.
 */
package welrenex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object; nested objects and arrays come back as JsonObject and JsonArray.
 */
public class JsonObject {

    /**
     * Package-private so JsonHelper.unwrap can reach the raw object.
     */
    final JSONObject json;

    JsonObject(JSONObject json) {
        this.json = json;
    }

    public JsonObject() {
        this(new JSONObject());
    }

    /**
     * Parses the text; malformed JSON throws JsonException from the tokenizer constructor.
     */
    public JsonObject(String text) {
        this(new JsonTokenizer(text));
    }

    public JsonObject(JsonTokenizer tokenizer) {
        try {
            // The only constructor that assigns the field itself; the other constructors delegate.
            json = new JSONObject(tokenizer);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject put(String key, Object value) {
        try {
            // Values org.json rejects, such as a non-finite number, throw JsonException. Returns
            // this for chaining.
            json.put(key, JsonHelper.unwrap(value));
            return this;
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * A missing key throws JsonException; call has first when the key is optional.
     */
    public Object get(String key) {
        try {
            return JsonHelper.wrap(json.get(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * A missing key or a value of another type throws JsonException, as in the other typed
     * getters.
     */
    public boolean getBoolean(String key) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(String key) {
        try {
            return new JsonObject(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(String key) {
        try {
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Returns a new list in the order the inner iterator gives; changing the list leaves the
     * object as it was.
     */
    public List<String> keys() {
        List<String> keys = new ArrayList<String>();
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            keys.add(i.next());
        }
        return keys;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
