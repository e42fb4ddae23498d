/*
 * Sends a user feedback report. prepare zips the log directory, and the zip is attached as the
 * "feedback" file part. The user id, channel id, a rating and free text go into the "feedback"
 * metadata object. dispose deletes both the zip and the log directory afterwards, and the rating
 * is clamped to the range 1 to 5 at construction.
 */
package com.netease.nrtc.reporter.feedback;

import android.content.Context;

import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.Reporter;
import com.netease.nrtc.util.file.ReportUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackReporter extends Reporter {

    /**
     * Suffix appended to the log directory path to name the zip; it is also the file name used in
     * the upload.
     */
    public static final String FEEDBACK_ZIP = "_feedback.zip";

    private String logDir;
    private long mChannelId;
    private int rate;
    private String description;

    private File zipFile;

    public FeedbackReporter(Context context, long channelId, String logDir, int rate, String desc) {
        super(context);
        this.logDir = logDir;
        this.mChannelId = channelId;
        this.rate = checkRate(rate);
        this.description = desc;
    }

    /**
     * For example, 0 becomes 1, 7 becomes 5, and 3 stays 3.
     */
    private int checkRate(int rate) {
        if (rate < 1) {
            rate = 1;
        }
        if (rate > 5) {
            rate = 5;
        }
        return rate;
    }

    public static void feedback(Context context, long channelId, String logDir, int rate, String desc, String reportUrl) {
        new FeedbackReporter(context, channelId, logDir, rate, desc).setServerUrl(reportUrl).report();
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) throws IOException {
        writeFile(writer, os, eventName(), FEEDBACK_ZIP, zipFile);
    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        private_meta.put("uid", CallStatsKeys.uid);
        private_meta.put("cid", mChannelId);
        private_meta.put("rate", rate);
        private_meta.put("description", description);
        object.put(eventName(), private_meta);
    }

    @Override
    public void dispose() {
        if (zipFile != null && zipFile.exists())
            zipFile.delete();
        // The log directory is removed every time, with no flag check as in the audio dump
        // reporter.
        deleteFile(logDir);
    }

    @Override
    public String eventName() {
        return "feedback";
    }

    @Override
    public void prepare() {
        try {
            // For logDir "/x/log" the zip is "/x/log_feedback.zip", beside the directory. zipFile
            // is assigned before zipping, so it stays set even when ReportUtils.zip throws and the
            // exception is only printed.
            zipFile = new File(logDir + FEEDBACK_ZIP);
            if (zipFile != null) {
                ReportUtils.zip(logDir, zipFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
