/*
 * Receives the incoming real-time session broadcast, takes the RTSSessionInfo out of the intent
 * extra and hands it to the RTSManagerImpl singleton, which builds a local session for it.
 */
package com.netease.nimlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.rts.RTSManagerImpl;
import com.netease.nimlib.rts.RTSSessionInfo;

/**
 * 实时会话来电通知广播
 */

public class RTSBroadcastReceiver extends BroadcastReceiver {
    /** 来电通知的 action，与清单中本接收者的 intent-filter 一致 */
    public static final String ACTION_INCOMING_SESSION = "com.netease.nimlib.rts.ACTION_INCOMING_SESSION";

    @Override
    public void onReceive(Context context, Intent intent) {
        RTSSessionInfo session = (RTSSessionInfo) intent.getSerializableExtra("com.netease.nim.EXTRA.BROADCAST_MSG");
        if (session == null) {
            NimLog.error("RTSBroadcastReceiver", "RTSBroadcastReceiver receive a incoming session but param is null");
        }
        // This call still runs when the extra is missing; addSessionInfo returns early on null, so
        // that case ends after the two log lines.
        RTSManagerImpl.RTSManagerHolder.instance.addSessionInfo(session);
    }
}
