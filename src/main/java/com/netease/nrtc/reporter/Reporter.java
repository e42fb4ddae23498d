/*
 * Builds and sends one multipart report on the shared task thread. report() posts a job that calls
 * prepare(), then upload() if isCommit(), and disposes only when the response passes checkResult
 * or nothing was committed. upload() puts the common fields into the event object, lets the
 * subclass add its own through addPrivateFiled, and writes that object as the first part.
 * addFilePart then appends the file parts, usually through writeFile, before the closing boundary.
 * The writer and the raw stream that subclasses get both feed one byte buffer, so each must be
 * flushed before the other writes.
 */
package com.netease.nrtc.reporter;

import android.content.Context;
import android.os.Build;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.task.TaskManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report to the function server, sent on the task thread as a multipart POST: an "event" JSON
 * part (common fields plus the reporter's own under eventName()) and the reporter's file parts.
 * dispose() runs once the report is done: nothing to commit, or the server took it.
 */
public abstract class Reporter {

    private static final String TAG = "Reporter";
    private static final String CRLF = "\r\n";

    /**
     * The function server of this report: the loopback default unless the one who makes the
     * report gives the address it was given.
     */
    private volatile String serverUrl = "http://127.0.0.1:18651/report";

    protected Context context;
    /**
     * Unique per instance: the nano clock in hex. Every part and the closing marker use it, and
     * the Content-Type header announces it; per the multipart rules, it must not appear inside any
     * part.
     */
    private final String boundary = "----nrtc" + Long.toHexString(System.nanoTime());

    public Reporter(Context context) {
        this.context = context;
    }

    /**
     * A null URL, or one not starting with "http", is ignored and the earlier URL is kept. The
     * field is volatile because it is set on the caller's thread and read on the task thread.
     */
    public Reporter setServerUrl(String url) {
        if (url != null && url.startsWith("http")) {
            serverUrl = url;
        }
        return this;
    }

    public abstract void prepare();

    public abstract void addFilePart(PrintWriter writer, OutputStream os) throws IOException;

    public abstract void addPrivateFiled(JSONObject object) throws JSONException;

    public abstract void dispose();

    public abstract String eventName();

    /**
     * A subclass returns false to skip the upload; report() then still calls dispose.
     */
    protected boolean isCommit() {
        return true;
    }

    /**
     * No response, or any code other than 200, counts as failure.
     */
    protected boolean checkResult(HttpClient.HttpResponse response) {
        return response != null && response.code == HttpURLConnection.HTTP_OK;
    }

    public void report() {
        TaskManager.getInstance().getHandler().post(() -> {
            // Starts true so that a report with nothing to commit still reaches dispose.
            boolean done = true;
            try {
                prepare();
                if (isCommit()) {
                    HttpClient.HttpResponse response = upload();
                    Trace.info(TAG, eventName() + " report res:" + response);
                    done = checkResult(response);
                }
            } catch (Exception e) {
                Trace.error(TAG, eventName() + " report failed: " + e);
                // An exception from prepare, addPrivateFiled, addFilePart or the post skips
                // dispose, the same as a failed result.
                done = false;
            }
            if (done) {
                dispose();
            }
        });
    }

    private HttpClient.HttpResponse upload() throws IOException, JSONException {
        JSONObject event = new JSONObject();
        event.put("app_key", CallStatsKeys.appKey);
        event.put("sdk_ver", IRtcEngine.versionName());
        event.put("platform", "Android");
        event.put("model", Build.MODEL);
        event.put("time", System.currentTimeMillis());
        // Subclass fields go in after the common ones, so a subclass key with the same name
        // replaces the common value.
        addPrivateFiled(event);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"event\"").append(CRLF)
                .append("Content-Type: application/json; charset=utf-8").append(CRLF).append(CRLF)
                .append(event.toString()).append(CRLF);
        // The writer buffers its output, so it is flushed before addFilePart may write raw bytes
        // to os; without the flush, the event part could land after the file data.
        writer.flush();
        addFilePart(writer, os);
        // The closing delimiter is the boundary followed by a trailing "--".
        writer.append("--").append(boundary).append("--").append(CRLF);
        writer.flush();

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        return HttpClient.post(serverUrl, headers, os.toByteArray(), 30000);
    }

    /**
     * Adds file as the part name, its file name ending in suffix; a missing file adds nothing.
     */
    protected void writeFile(PrintWriter writer, OutputStream os, String name, String suffix, File file) throws IOException {
        // A null file, a missing path or a directory adds no part at all.
        if (file == null || !file.isFile()) {
            return;
        }
        writer.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(String.valueOf(System.currentTimeMillis())).append(suffix).append("\"").append(CRLF)
                .append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
        // Flushed so that the part headers come before the raw bytes written straight to os.
        writer.flush();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        }
        os.flush();
        // The CRLF ends the file data before the next boundary line.
        writer.append(CRLF);
        writer.flush();
    }

    /**
     * Deletes the file, or the directory with everything under it.
     */
    protected void deleteFile(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion
        // there. Children are deleted first because a directory must be empty before it can be
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
