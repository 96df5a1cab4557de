/*
 * Wraps an org.json array. put unwraps this package's JSON types so the inner array only holds
 * org.json values. get wraps nested values back, and every getter turns a JSONException into the
 * unchecked JsonException.
 */
package welrenex;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array; nested objects and arrays come back as JsonObject and JsonArray.
 */
public class JsonArray {

    /**
     * Package-private so JsonHelper.unwrap can hand the raw array on when it is nested in another
     * value.
     */
    final JSONArray json;

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public JsonArray() {
        this(new JSONArray());
    }

    public JsonArray put(Object value) {
        // Returns this, so puts can be chained.
        json.put(JsonHelper.unwrap(value));
        return this;
    }

    public int length() {
        return json.length();
    }

    /**
     * Same value as length.
     */
    public int size() {
        return json.length();
    }

    /**
     * An index out of range throws JsonException here and in the typed getters.
     */
    public Object get(int index) {
        try {
            return JsonHelper.wrap(json.get(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(int index) {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /**
     * Throws JsonException when the element is not an object; getJsonArray does the same for a
     * non-array.
     */
    public JsonObject getJsonObject(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonArray getJsonArray(int index) {
        try {
            return new JsonArray(json.getJSONArray(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
