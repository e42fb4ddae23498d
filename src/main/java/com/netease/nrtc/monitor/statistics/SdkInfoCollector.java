/*
 * Implements StatsReporter for the SDK description given at construction; writeTo puts it under
 * "sdk", and because put replaces, it overwrites any earlier "sdk" value in the report.
 */
package com.netease.nrtc.monitor.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the SDK description the monitor was created with under "sdk": as an object when it is
 * JSON, else as text.
 */
public class SdkInfoCollector implements StatsReporter {

    private final String sdkInfo;

    public SdkInfoCollector(String sdkInfo) {
        this.sdkInfo = sdkInfo;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // Any text that is not a JSON object fails this parse and is stored unchanged. For example
        // "abc", or a JSON array such as "[1]", both become a plain string.
        try {
            json.put("sdk", new JSONObject(sdkInfo));
        } catch (Exception e) {
            json.put("sdk", sdkInfo);
        }
    }
}
