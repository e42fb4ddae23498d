package com.netease.nimlib.protocol.notify.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields of a team notification: integer tags with string values, in arrival order.
 */
public class TeamNotifyData {

    public final List<Map.Entry<Integer, String>> entries = new ArrayList<>();

    public void put(int key, String value) {
        Map.Entry<Integer, String> entry = find(key);
        if (entry != null) {
            entry.setValue(value);
        } else {
            entries.add(new AbstractMap.SimpleEntry<>(key, value));
        }
    }

    public boolean has(int key) {
        return find(key) != null;
    }

    public String getString(int key) {
        Map.Entry<Integer, String> entry = find(key);
        return entry != null ? entry.getValue() : null;
    }

    private Map.Entry<Integer, String> find(int key) {
        for (Map.Entry<Integer, String> entry : entries) {
            if (entry.getKey() == key) {
                return entry;
            }
        }
        return null;
    }

    public int getInt(int key) {
        return (int) getLong(key);
    }

    public long getLong(int key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getKey(int index) {
        return entries.get(index).getKey();
    }

    public String getValueAt(int index) {
        return entries.get(index).getValue();
    }
}
