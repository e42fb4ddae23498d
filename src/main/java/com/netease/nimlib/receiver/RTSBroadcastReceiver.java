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
    @Override
    public void onReceive(Context context, Intent intent) {
        RTSSessionInfo session = (RTSSessionInfo) intent.getSerializableExtra("com.netease.nim.EXTRA.BROADCAST_MSG");
        if (session == null) {
            NimLog.error("RTSBroadcastReceiver", "RTSBroadcastReceiver receive a incoming session but param is null");
        }
        RTSManagerImpl.RTSManagerHolder.instance.addSessionInfo(session);
    }
}
