/*
 * Packs the files of one audio dump directory into a zip and uploads it as the "audioDump" event,
 * tagged with the user id and channel id. prepare builds the zip beside the directory, and
 * isCommit decides from that zip whether there is anything to send. addFilePart attaches the zip
 * and addPrivateFiled adds the metadata object. dispose removes the zip and, when
 * CallStatsKeys.deleteDumpAfterReport is set, the dump directory too.
 */
package com.netease.nrtc.reporter.audiodump;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.Reporter;
import com.netease.nrtc.util.file.ReportUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioDumpReporter extends Reporter {

    private String dumpDir;
    private long channelId;

    /**
     * Zip built by prepare; it stays null when nothing was zipped, which is what isCommit tests.
     */
    private File dumpFile;

    public AudioDumpReporter(Context context, String dumpDir, long channelId) {
        super(context);
        this.dumpDir = dumpDir;
        this.channelId = channelId;
    }

    /**
     * One-shot helper: builds a reporter for the directory and calls report on it.
     */
    public static void sendAudioDump(Context context, String dumpDir, long channelId) {
        new AudioDumpReporter(context, dumpDir, channelId).report();
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) throws IOException {
        writeFile(writer, os, eventName(), "_audioDump.zip", dumpFile);
    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        private_meta.put("uid", CallStatsKeys.uid);
        private_meta.put("cid", channelId);
        object.put(eventName(), private_meta);
    }

    @Override
    public void dispose() {
        if (CallStatsKeys.deleteDumpAfterReport) {
            deleteFile(dumpDir);
        }
        // The zip is removed whether or not the dump directory was kept.
        if (dumpFile != null && dumpFile.exists()) {
            dumpFile.delete();
        }
    }

    @Override
    public String eventName() {
        return "audioDump";
    }

    @Override
    protected boolean isCommit() {
        // False when prepare found no dump directory or no files, or could not zip them, so there
        // is nothing to upload.
        return dumpFile != null;
    }

    @Override
    public void prepare() {
        if (TextUtils.isEmpty(dumpDir)) {
            return;
        }
        try {
            File dir = new File(dumpDir);
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            // The zip is a sibling path, not a file inside the directory: for dumpDir "/x/dump" it
            // is "/x/dump_audioDump.zip".
            dumpFile = new File(dumpDir + "_audioDump.zip");
            if (dumpFile != null) {
                ReportUtils.zip(dumpDir, dumpFile.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only the zip throws this: a partial zip is removed and nothing is uploaded.
            dumpFile.delete();
            dumpFile = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
