/*
 * Wraps a string-keyed map of statistic values and converts it to a JSONObject on demand. The map
 * is held by reference, so later changes to it show up in the next toJson().
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@CalledByNative
public class RTCStats {

    private final Map<String, Object> values;

    public RTCStats() {
        this(new HashMap<String, Object>());
    }

    public RTCStats(Map<String, Object> values) {
        Preconditions.requireNonNull(values);
        this.values = values;
    }

    @CalledByNative
    static RTCStats create(Map values) {
        return new RTCStats(values);
    }

    /**
     * Copies each entry as is. JSONObject.put throws JSONException for values it rejects, such as
     * NaN or infinite numbers.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : this.values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
