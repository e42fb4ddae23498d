/*
 * A static, thread-safe map of settings, read through typed getters that fall back to the caller's
 * default when a key is absent or holds another type. ConcurrentHashMap rejects a null key.
 */
package com.netease.nrtc.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-device compatibility settings; an absent key means the caller's default.
 */
public class ConfigStore {
    private static final Map<String, Object> values = new ConcurrentHashMap<>();


    public static boolean has(String key) {
        return values.containsKey(key);
    }

    public static Object get(String key) {
        return values.get(key);
    }

    public static int getInt(String key, int def) {
        Object v = values.get(key);
        // Any Number is accepted and truncated by intValue, e.g. 2.7 gives 2. A String such as "3"
        // gives def.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public static boolean getBoolean(String key, boolean def) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @SuppressWarnings("unchecked")
    public static List<String> getList(String key) {
        Object v = values.get(key);
        if (v instanceof List) {
            // Returns a copy, so callers cannot change the stored list. An absent or non-list
            // value gives an immutable empty list.
            return new ArrayList<>((List<String>) v);
        }
        return Collections.emptyList();
    }
}
