/*
 * Static helpers that write one key into an org.json object and swallow any JSONException, so
 * request bodies can be built without try blocks; each overload returns the same object it was
 * given, so calls can be chained or their result ignored.
 */
package com.norvavo.android.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * On a JSONException the object is left as it was and no error reaches the caller, so a
     * rejected put is silent.
     */
    public static JSONObject safePut(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    public static JSONObject safePut(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    public static JSONObject safePut(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    public static JSONObject safePut(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    /**
     * The library rejects NaN and infinite doubles with a JSONException, so such a value is simply
     * not written.
     */
    public static JSONObject safePut(JSONObject json, String key, double value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    /**
     * A null value removes any existing mapping for the key rather than storing JSON null.
     */
    public static JSONObject safePut(JSONObject json, String key, JSONObject value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }

    public static JSONObject safePut(JSONObject json, String key, JSONArray value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // ignored
        }
        return json;
    }
}
