/*
 * Implementations add their keys to the one JSONObject passed in; because put replaces, a key
 * written twice keeps the later value.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of the statistics report; each writes its keys into the shared report object.
 */
public interface StatsReporter {
    void writeTo(JSONObject json) throws JSONException;
}
