/*
 * Turns a stats interface T into a set of named items and moves their values through a Parcel into
 * JSON columns. The constructor scans T's public methods once and asks StatisticFactory for an
 * item per annotation. getStats() returns a proxy whose setter calls store into those items.
 * toBytes marshals the items' current values, and writeJson reads such bytes back and appends each
 * value to the array named after its item. Writer and reader must walk the same collection in the
 * same order, which the name ordering of items provides; reset() calls reset on every item.
 */
package com.netease.nrtc.monitor.statistics.record;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.anno.StatisticFactory;
import com.netease.nrtc.monitor.statistics.anno.StatisticItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one item per annotated setter of T, ordered by item name so that the writer and the reader
 * walk the items alike. getStats() hands out a T whose setters store into the items.
 */
public abstract class StatsSerializer<T> {

    /**
     * Sorted by name, so items.values() has the same order on every instance built for the same T.
     * toBytes and writeJson both depend on that order.
     */
    final Map<String, StatisticItem> items = new TreeMap<>();
    /**
     * Maps each annotated method to its item, so the proxy handler finds its target in one lookup.
     */
    private final Map<Method, StatisticItem> setters = new HashMap<>();
    private T stats;

    protected StatsSerializer() {
        // getValueClass() runs here, inside the superclass constructor, so a subclass must answer
        // it without its own instance fields, which are not yet assigned.
        for (Method method : getValueClass().getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                // Annotations for which create returns null are skipped.
                StatisticItem item = StatisticFactory.create(annotation);
                if (item != null) {
                    items.put(item.getName(), item);
                    setters.put(method, item);
                }
            }
        }
    }

    protected abstract Class<T> getValueClass();

    @SuppressWarnings("unchecked")
    public T getStats() {
        // Built on the first call and cached; every later call returns the same proxy.
        if (stats == null) {
            stats = (T) Proxy.newProxyInstance(getValueClass().getClassLoader(), new Class<?>[]{getValueClass()},
                    (proxy, method, args) -> {
                        StatisticItem item = setters.get(method);
                        // A method called without arguments has args null and stores nothing;
                        // every call on the proxy returns null.
                        if (item != null && args != null) {
                            item.setFromArray(args);
                        }
                        return null;
                    });
        }
        return stats;
    }

    public void reset() {
        for (StatisticItem item : items.values()) {
            item.reset();
        }
    }

    /**
     * Values are written in the collection's iteration order, so the same ordered collection must
     * later be passed to writeJson.
     */
    public static byte[] toBytes(Collection<StatisticItem> items) {
        Parcel parcel = Parcel.obtain();
        for (StatisticItem item : items) {
            item.writeToParcel(parcel);
        }
        // The bytes are taken before recycle, which hands the parcel back to the pool.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /**
     * Reads the items back from bytes in the same order and appends each value to the array named
     * after the item.
     */
    public static void writeJson(JSONObject json, Collection<StatisticItem> items, byte[] bytes, int offset, int length) throws JSONException {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, offset, length);
        // unmarshall leaves the read position at the end of the data, so it is moved back to the
        // start before the items read.
        parcel.setDataPosition(0);
        for (StatisticItem item : items) {
            JSONArray array = json.optJSONArray(item.getName());
            // The first record creates the column array and later calls append to it. For example,
            // two records with uid 5 and then 7 give "uid":[5,7].
            if (array == null) {
                array = new JSONArray();
                json.put(item.getName(), array);
            }
            item.writeToJson(array, parcel);
        }
        parcel.recycle();
    }
}
