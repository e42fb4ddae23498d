/*
 * Runs network detection through the RTC net detect engine and uploads successful results through
 * AVChatService. startNetDetect passes each result to an optional caller callback and uploads at
 * most once per 20 minutes. It keeps the last upload time in the default shared preferences.
 * startConfiguredNetDetect parses JSON arrays of hosts, IPs and ports into sets and starts
 * detection over them. Its ResultUploader uploads every successful result with no time limit.
 */
package com.netease.nimlib.avchat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.AVChatNetDetectCallback;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public final class NetDetectHelper {

    /**
     * Returns the engine's string result unchanged.
     */
    public static String startNetDetect(final int detectType, final AVChatNetDetectCallback netDetectCallback) {
        // A detectType of -1 passes 0 as the fifth argument and any other value passes 5;
        // detectType itself is also passed unchanged.
        return INetDetectEngine.startNetDetect(SdkContext.getContext(), SdkContext.getAppKey(), null, detectType == -1 ? 0 : 5, detectType, new IRtcNetDetectHandler() {
            public final void onDetectResult(int code, RtcNetDetectResult detectResult) {
                boolean shouldUploadNetDetect = true;

                // The callback gets every result, failures included, before the code check below.
                if (netDetectCallback != null) {
                    netDetectCallback.onDetectResult(detectResult.uuid, code, detectResult.loss, detectResult.rttMax, detectResult.rttMin, detectResult.rttAvg, detectResult.rttMdev, detectResult.detailInfo);
                }
                // Only results with code 200 go on to the upload step.
                if (code != 200) {
                    return;
                }

                // 成功检测,上传结果,时间间隔20分钟
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SdkContext.getContext());
                long lastUploadTime = preferences.getLong("netdetect_frequency", 0);
                // Example: last upload at T and a result at T plus 10 minutes gives 600000 <
                // 1200000, so there is no upload. At T plus 25 minutes the stored time becomes now
                // and the upload goes ahead. A missing key reads as 0, so the first success always
                // uploads.
                if (System.currentTimeMillis() - lastUploadTime < 1200000) {
                    shouldUploadNetDetect = false;
                } else {
                    preferences.edit().putLong("netdetect_frequency", System.currentTimeMillis()).commit();
                }

                if (shouldUploadNetDetect) {
                    NIMClient.getService(AVChatService.class).uploadNetDetectResult(detectResult.toJson());
                }
            }
        });
    }

    public static void startConfiguredNetDetect(String hosts, String ips, String ports, int netType) {
        // A null or empty string leaves its set empty, and duplicate entries collapse because sets
        // are used.
        Set<String> hostSet = new HashSet();
        Set<String> ipSet = new HashSet();
        Set<Integer> portSet = new HashSet();
        try {
            JSONArray array;
            int i;
            if (!TextUtils.isEmpty(hosts)) {
                array = new JSONArray(hosts);
                for (i = 0; i < array.length(); i++) {
                    hostSet.add(array.getString(i));
                }
            }
            if (!TextUtils.isEmpty(ips)) {
                array = new JSONArray(ips);
                for (i = 0; i < array.length(); i++) {
                    ipSet.add(array.getString(i));
                }
            }
            if (!TextUtils.isEmpty(ports)) {
                array = new JSONArray(ports);
                for (i = 0; i < array.length(); i++) {
                    portSet.add(Integer.valueOf(array.getInt(i)));
                }
            }
            INetDetectEngine.startNetDetect(SdkContext.getContext(), SdkContext.getAppKey(), new ResultUploader(null), hostSet, ipSet, portSet, 0, netType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final class ResultUploader implements IRtcNetDetectHandler {
        private final IRtcNetDetectHandler delegate;

        ResultUploader(IRtcNetDetectHandler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onDetectResult(int code, RtcNetDetectResult detectResult) {
            // Failed results are dropped: neither the delegate nor the upload sees them.
            if (code != 200) {
                return;
            }
            if (delegate != null) {
                delegate.onDetectResult(code, detectResult);
            }
            NIMClient.getService(AVChatService.class).uploadNetDetectResult(detectResult.toJson());
        }
    }
}
