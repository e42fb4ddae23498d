/*
 * Reports the outcome of one login as the "login" event. Fields are copied from a LoginInfo into a
 * metadata object, together with the current time and the network type, and no file is attached.
 * The upload is skipped when no LoginInfo was given.
 */
package com.netease.nrtc.reporter.login;

import android.content.Context;

import com.netease.nrtc.reporter.Reporter;
import com.netease.nrtc.util.network.NetworkType;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginReporter extends Reporter {

    private LoginInfo info;

    public LoginReporter(Context context, LoginInfo loginInfo) {
        super(context);
        this.info = loginInfo;
    }

    @Override
    public void addFilePart(PrintWriter writer, OutputStream os) {

    }

    @Override
    public void addPrivateFiled(JSONObject object) throws JSONException {
        JSONObject private_meta = new JSONObject();
        private_meta.put("uid", info.getUid());
        private_meta.put("cid", info.getCid());
        // Meeting mode is sent as 1 or 0, while the record and host speaker flags are passed as
        // LoginInfo returns them.
        private_meta.put("meeting_mode", info.isMeetingMode() ? 1 : 0);
        private_meta.put("a_record", info.isARecord());
        private_meta.put("v_record", info.isVRecord());
        private_meta.put("record_type", info.getRecordType());
        private_meta.put("host_speaker", info.isHostSpeaker());
        private_meta.put("server_ip", info.getServerIp());
        private_meta.put("qos_algorithm", info.getQosAlgorithm());
        // Already mapped by LoginInfo to 0, -1 or -2, not the raw code.
        private_meta.put("result", info.getResultCode());
        // This is the time the payload is built, not the time of the login itself.
        private_meta.put("time", System.currentTimeMillis());
        // Uses the context inherited from Reporter.
        private_meta.put("network", NetworkType.getNetworkType(context));
        object.put(eventName(), private_meta);
    }

    @Override
    public void dispose() {

    }

    @Override
    public String eventName() {
        return "login";
    }

    @Override
    protected boolean isCommit() {
        // addPrivateFiled dereferences info without a null check, so a null info must not reach
        // it.
        return info != null;
    }

    @Override
    public void prepare() {

    }
}
