/*
 * Builds a network-detection "timeout" report: report() probes every address in rtcConfig.detect
 * through INetDetectEngine and holds back the base Reporter's report() until one callback per
 * address has been recorded. addPrivateFiled writes into the event, under eventName(), the user
 * id, the channel, the comma-split TURN and proxy addresses, the detect list and the successful
 * probe results. prepare, addFilePart and dispose do nothing here.
 */
package com.netease.nrtc.reporter.netdetect;

import android.content.Context;

import com.netease.nrtc.base.SetUtils;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.reporter.Reporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超时信息
 */
public class NetDetectTimeoutReporter extends Reporter {
    /**
     * Holds one entry per probe callback, with null for a failed probe. Its size is what
     * allResultsReceived compares against the detect list.
     */
    private List<RtcNetDetectResult> results = new LinkedList<>();
    final RtcConfig rtcConfig;
    final NEMediaEngineConfig mediaConfig;
    final String        detectKey;

    public NetDetectTimeoutReporter(Context context, RtcConfig rtcConfig, NEMediaEngineConfig mediaConfig, String detectKey) {
        super(context);
        this.rtcConfig = rtcConfig;
        this.mediaConfig = mediaConfig;
        this.detectKey = detectKey;
    }

    public void addResult(RtcNetDetectResult result) {
        results.add(result);
    }

    /**
     * Returns true once the number of callbacks equals the number of detect addresses. For
     * example, 3 addresses need 3 callbacks, whether they succeeded or not. An empty list never
     * counts as complete.
     */
    public boolean allResultsReceived() {
        return results.size() > 0 && results.size() == rtcConfig.detect.size();
    }

    @Override
    public void prepare() {

    }


    @Override
    public void addFilePart(PrintWriter writer, OutputStream outputStream) {

    }

    @Override
    public void addPrivateFiled(JSONObject event) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("uid", rtcConfig.userId);
        out.put("cid", rtcConfig.channel);
        out.put("turnaddrs", SetUtils.split(mediaConfig.getTurnIp(), ","));
        out.put("proxyaddrs", SetUtils.split(mediaConfig.getProxyIp(), ","));
        out.put("detectaddrs", rtcConfig.detect);
        results.add(null);
        if (results.size() > 0) {
            JSONArray result = new JSONArray();
            for (RtcNetDetectResult detectResult : results) {
                // Nulls from failed probes are left out of detectres.
                if (detectResult != null)
                    result.put(detectResult.toJsonObj());
            }
            out.put("detectres", result);
        }
        event.put(eventName(), out);
    }

    @Override
    public void dispose() {
    }

    @Override
    public String eventName() {
        return "timeout";
    }

    @Override
    public void report() {
        List<String> detect = rtcConfig.detect;
        if (detect != null && detect.size() > 0) {
            INetDetectEngine.startNetDetect(context, detectKey, (int code, RtcNetDetectResult result) -> {
                // A non-200 code stores null, so the count still advances and a failed probe
                // cannot hold back the report.
                addResult(code != 200 ? null : result);
                if (allResultsReceived()) {
                    NetDetectTimeoutReporter.super.report();
                }
            }, new HashSet<>(rtcConfig.detect), Collections.emptySet(),
                    SetUtils.newHashSet(new Integer[]{0, 1}), 0, 1);
        } else {
            // With no detect addresses there is nothing to wait for, so the report goes out at
            // once.
            super.report();
        }
    }
}
