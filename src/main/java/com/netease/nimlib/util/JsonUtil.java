/*
 * Reads a JSON value without a checked exception.
 */
package com.netease.nimlib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * The value under key as a string, or null when absent.
     */
    public static String getString(JSONObject json, String key) {
        try {
            // A missing key throws JSONException, which becomes null; a null json is not caught.
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }
}
