/*
 * Uploads a "deviceinfo" event carrying the app key, SDK version, platform, a device compat id,
 * and the OS level, manufacturer and model, with no file attached. checkResult counts only HTTP
 * 200 as success. The first failure starts a CountDownTimer on the UI thread that calls report
 * again on each tick and once more at the end. dispose sets a flag and cancels the timer so that
 * pending retries stop. timer and disposed are volatile because they are shared between the UI
 * thread that runs the timer and the callers of checkResult and dispose.
 */
package com.netease.nrtc.reporter.device;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;

import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.device.DeviceIdentity;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.reporter.Reporter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoReporter extends Reporter {

    /**
     * Null until a failed response starts the retry timer; checkResult only starts a new timer
     * while this is still null.
     */
    private volatile CountDownTimer timer;
    private volatile boolean disposed = false;

    private DeviceInfoReporter(Context context) {
        super(context);
    }

    /**
     * Uses the application context stored in CallStatsKeys, and sends to reportUrl.
     */
    public static void sendDeviceInfo(String reportUrl) {
        new DeviceInfoReporter(CallStatsKeys.appContext).setServerUrl(reportUrl).report();
    }

    /**
     * 上报失败后，在60s内每15s重试一次
     */
    private void startRetryTimer() {
        ThreadUtils.runOnUiThread(() -> {
            // A 60000 ms span with a 15000 ms interval, so report is retried about every 15 s, and
            // onFinish retries once more after the last tick.
            timer = new CountDownTimer(60000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    retryReport();
                }

                @Override
                public void onFinish() {
                    retryReport();
                }
            };
            timer.start();
        });
    }

    private void retryReport() {
        // A retry that the timer fires after dispose has set the flag is dropped.
        if (disposed) {
            return;
        }
        report();
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) {

    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        private_meta.put("app_key", CallStatsKeys.appKey);
        private_meta.put("sdk_ver", IRtcEngine.versionName());
        private_meta.put("platform", "Android");
        private_meta.put("compat_id", DeviceIdentity.getInstance(context).getCompatId());
        // 系统版本等设备信息
        private_meta.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        private_meta.put("manufacturer", Build.MANUFACTURER);
        private_meta.put("model", Build.MODEL);
        object.put(eventName(), private_meta);
    }

    @Override
    protected boolean checkResult(HttpClient.HttpResponse response) {
        // A null response counts as a failure, the same as any code other than 200.
        boolean success = response != null && response.code == HttpURLConnection.HTTP_OK;
        if (!success && timer == null) {
            startRetryTimer();
        }
        return success;
    }

    @Override
    public void dispose() {
        disposed = true;
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public String eventName() {
        return "deviceinfo";
    }

    @Override
    protected boolean isCommit() {
        return true;
    }

    @Override
    public void prepare() {

    }
}
