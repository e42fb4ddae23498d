/*
 * Parses the channel-info JSON into a status code, a message, a record permission and an
 * RtcConfig. Only code 200 fills the config; any other code leaves a fresh RtcConfig, so check
 * getCode before using it. msg defaults to an empty string and record to false.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel-info server's answer:
 * {"code":200,"msg":"","cid":1,"turnaddrs":[],"proxyaddrs":[],"detectaddrs":[],"p2p":true,"record":true}.
 */
public class ChannelConfigResponse {
    private final int code;
    private final String message;
    private final RtcConfig config;
    private final boolean serverRecordAllowed;

    /**
     * Throws when the body is not such a JSON object.
     */
    public ChannelConfigResponse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        code = json.getInt("code");
        message = json.optString("msg", "");
        serverRecordAllowed = json.optBoolean("record", false);
        config = new RtcConfig();
        if (code == 200) {
            // cid is required on success: getLong throws when it is missing, which fails the whole
            // parse.
            config.channel = json.getLong("cid");
            // Address arrays become comma-joined strings, e.g. ["a:1","b:2"] gives "a:1,b:2", and
            // a missing array gives an empty string. Detect addresses stay a list.
            config.turn = join(json.optJSONArray("turnaddrs"));
            config.proxy = join(json.optJSONArray("proxyaddrs"));
            config.detect = list(json.optJSONArray("detectaddrs"));
            config.p2p = json.optBoolean("p2p", false);
        }
    }

    private static List<String> list(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        // optJSONArray returns null for a missing key, and the null check turns that into an empty
        // list.
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }

    private static String join(JSONArray array) throws Exception {
        return String.join(",", list(array));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RtcConfig getConfig() {
        return config;
    }

    public boolean isServerRecordAllowed() {
        return serverRecordAllowed;
    }
}
