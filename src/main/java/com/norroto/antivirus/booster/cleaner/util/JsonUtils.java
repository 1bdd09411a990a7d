package com.norroto.antivirus.booster.cleaner.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value from a JSON object, giving the default when the object is null, the key is
 * absent or the value has another type.
 */
public class JsonUtils {

    public static JSONObject getJSONObject(JSONObject object, String key, JSONObject defValue) {
        if (object == null) {
            return defValue;
        }
        JSONObject value = object.optJSONObject(key);
        return value != null ? value : defValue;
    }

    public static JSONArray getJSONArray(JSONObject object, String key, JSONArray defValue) {
        if (object == null) {
            return defValue;
        }
        JSONArray value = object.optJSONArray(key);
        return value != null ? value : defValue;
    }

    public static int getInt(JSONObject object, String key, int defValue) {
        if (object == null || !object.has(key)) {
            return defValue;
        }
        return object.optInt(key, defValue);
    }
}
