/*
 * Holds one probe's loss and round-trip figures and serializes them to a JSON object or to a JSON
 * string.
 */
package com.netease.nrtc.engine.rawapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One network probe's figures.
 */
public class RtcNetDetectResult {
    public String uuid;
    public String detailInfo;
    public int loss;
    public int rttMax;
    public int rttMin;
    public int rttAvg;
    public int rttMdev;

    public JSONObject toJsonObj() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing it, so a null
            // uuid or detailInfo is simply absent from the output.
            o.put("uuid", uuid);
            o.put("loss", loss);
            o.put("rttMax", rttMax);
            o.put("rttMin", rttMin);
            o.put("rttAvg", rttAvg);
            o.put("rttMdev", rttMdev);
            o.put("detailInfo", detailInfo);
        } catch (JSONException ignored) {
        }
        // The exception is swallowed, so callers always get an object, even if some keys were not
        // added.
        return o;
    }

    public String toJson() {
        return toJsonObj().toString();
    }
}
