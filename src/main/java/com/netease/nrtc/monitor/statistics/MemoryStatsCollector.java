/*
 * Reports memory under "memory" as the Java heap in use, the native heap allocated and each named
 * usage recorded through the Listener, all divided by 1024. The Listener and writeTo lock the same
 * instance, so a usage update never interleaves with a report.
 */
package com.netease.nrtc.monitor.statistics;

import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Heap figures of the process plus the named usages the data source reports, under "memory".
 */
public class MemoryStatsCollector implements StatsReporter {

    /**
     * The data source reports the bytes one of its parts holds (e.g. a frame pool).
     */
    public interface Listener {
        void onMemoryUsage(String name, long bytes);
    }

    private final Map<String, Long> usages = new HashMap<>();

    /**
     * Keeps the latest byte count per name; a repeated name overwrites, and names are never
     * removed.
     */
    private final Listener listener = (name, bytes) -> {
        // Locks the collector itself, the same lock that writeTo holds.
        synchronized (MemoryStatsCollector.this) {
            usages.put(name, bytes);
        }
    };

    public Listener getListener() {
        return listener;
    }

    @Override
    public synchronized void writeTo(JSONObject json) throws JSONException {
        Runtime runtime = Runtime.getRuntime();
        JSONObject o = new JSONObject();
        // Used heap is total minus free: 64 MiB total with 16 MiB free gives 49152.
        o.put("java_heap", (runtime.totalMemory() - runtime.freeMemory()) / 1024);
        o.put("native_heap", Debug.getNativeHeapAllocatedSize() / 1024);
        for (Map.Entry<String, Long> e : usages.entrySet()) {
            // A usage named java_heap or native_heap would overwrite those two figures.
            o.put(e.getKey(), e.getValue() / 1024);
        }
        json.put("memory", o);
    }
}
