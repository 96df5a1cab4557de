/*
 * Stores the ad client's properties as strings in a private shared-preferences file. put stores
 * value.toString(), so get returns a String, or null when the key is absent.
 */
package welrenex;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * The ad client's properties, as text in the app's private shared preferences.
 */
public final class PreferencePropertyStore implements PropertyStore<String, Serializable> {

    private final SharedPreferences preferences;

    public PreferencePropertyStore(Context context) {
        preferences = context.getSharedPreferences("welrenex-postitial", Context.MODE_PRIVATE);
    }

    @Override
    public Serializable get(String key) {
        // The value comes back as a String whatever type was put.
        return preferences.getString(key, null);
    }

    @Override
    public void put(String key, Serializable value) throws AdClientException {
        // commit writes synchronously and returns false on failure, which becomes an
        // AdClientException. A null value is passed to putString as null.
        if (!preferences.edit().putString(key, value == null ? null : value.toString()).commit()) {
            throw new AdClientException("could not save " + key);
        }
    }
}
