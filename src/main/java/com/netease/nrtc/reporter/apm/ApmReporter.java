/*
 * A Reporter subclass that sends only the event part: prepare and addFilePart do nothing, and
 * addPrivateFiled nests the figures that stats.populateJson fills in under "apm". Reporter.report
 * calls dispose only after a successful upload or when nothing is committed, so stats is recycled
 * only then.
 */
package com.netease.nrtc.reporter.apm;

import android.content.Context;

import com.netease.nrtc.reporter.Reporter;
import com.netease.nrtc.stats.ApmStats;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the voice engine's echo-processing figures of a session.
 */
public class ApmReporter extends Reporter {

    private ApmStats stats;

    public ApmReporter(Context context, ApmStats stats) {
        super(context);
        this.stats = stats;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) {
    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        stats.populateJson(context, private_meta);
        object.put(eventName(), private_meta);
    }

    @Override
    public void dispose() {
        stats.recycle();
    }

    @Override
    public String eventName() {
        return "apm";
    }
}
