/*
 * Collects call quality statistics for one user in one channel and sends them as the "quality"
 * event. The payload holds an optional transmit snapshot under "tx", a list of receive snapshots
 * under "rx", and the uid and cid. Callers fill it through setTxStats and addRxStats before
 * reporting. It sends no file and needs no preparation or cleanup.
 */
package com.netease.nrtc.reporter.quality;

import android.content.Context;

import com.netease.nrtc.reporter.Reporter;
import com.netease.nrtc.stats.RTCStats;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityReporter extends Reporter {

    private final long channelId;
    private final long userId;
    /**
     * Null entries are accepted here and skipped when the payload is built.
     */
    private List<RTCStats> rxStats = new ArrayList<>();
    private RTCStats txStats;

    public QualityReporter(Context context, long channelId, long userId) {
        super(context);
        this.channelId = channelId;
        this.userId = userId;
    }

    public void setTxStats(RTCStats txStats) {
        this.txStats = txStats;
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) {

    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        // Without a tx snapshot the "tx" key is left out entirely, whereas "rx" is always present,
        // possibly as an empty array.
        if (txStats != null) {
            private_meta.put("tx", txStats.toJson());
        }
        JSONArray array = new JSONArray();
        for (RTCStats item : rxStats) {
            if (item == null) {
                continue;
            }
            JSONObject rx = item.toJson();
            array.put(rx);
        }
        private_meta.put("rx", array);
        private_meta.put("uid", userId);
        private_meta.put("cid", channelId);
        object.put(eventName(), private_meta);
    }

    /**
     * Snapshots appear in the rx array in the order they were added.
     */
    public void addRxStats(RTCStats stats) {
        rxStats.add(stats);
    }

    @Override
    public void dispose() {
    }

    @Override
    public String eventName() {
        return "quality";
    }

    @Override
    public void prepare() {
    }
}
