/*
 * Map of parameter values keyed by string in which every access locks the instance. The typed
 * getters convert values or fall back to defaults instead of throwing.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Engine parameters by raw key name. A key present with a null value is a request for that key's value.
 */
public class RtcParameters {
    private final Map<String, Object> values = new HashMap<>();

    public RtcParameters() {
    }

    public synchronized void setBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public synchronized void setInteger(String key, int value) {
        values.put(key, value);
    }

    public synchronized void setObject(String key, Object value) {
        values.put(key, value);
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public synchronized Object getObject(String key) {
        return values.get(key);
    }

    public synchronized boolean getBoolean(String key) {
        Object v = values.get(key);
        // Missing keys and non-Boolean values both read as false.
        return v instanceof Boolean && (Boolean) v;
    }

    public synchronized int getInteger(String key) {
        Object v = values.get(key);
        // Any Number is narrowed with intValue, so a Double 2.9 gives 2; missing or non-numeric
        // values give 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public synchronized String getString(String key) {
        Object v = values.get(key);
        // Works for any stored type through toString, so an Integer 3 reads as "3"; a missing key
        // and a stored null both give null.
        return v == null ? null : v.toString();
    }

    public synchronized void removeParameters(String key) {
        values.remove(key);
    }

    public synchronized Set<String> keys() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new java.util.HashSet<>(values.keySet());
    }

    public synchronized void putAll(RtcParameters other) {
        // The self check skips a pointless copy. Other's entries are read under other's lock
        // through snapshot, and they overwrite same-named keys here.
        if (other != null && other != this) {
            values.putAll(other.snapshot());
        }
    }

    private synchronized Map<String, Object> snapshot() {
        return new HashMap<>(values);
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
