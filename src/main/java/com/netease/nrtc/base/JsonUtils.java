/*
 * Copies a JSONObject's top-level entries into a new mutable HashMap. Nested objects and arrays
 * stay as org.json values.
 */
package com.netease.nrtc.base;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Null input gives an empty map, not null. If a JSONException occurs mid-iteration it is
        // printed, and the entries copied so far are returned.
        if (json == null) {
            return map;
        }
        try {
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                String key = it.next();
                Object value = json.get(key);
                if (value != null) map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
