package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

final class NetDetectHelper$1 implements IRtcNetDetectHandler {
    final IRtcNetDetectHandler val$delegate;

    NetDetectHelper$1(IRtcNetDetectHandler iRtcNetDetectHandler) {
        this.val$delegate = iRtcNetDetectHandler;
    }

    /**
     * Non-200 results reach neither the delegate nor the upload. On success the result is uploaded
     * even with a null delegate, with no throttle.
     */
    public final void onDetectResult(int code, RtcNetDetectResult drectResult) {
        if (code != 200) {
            return;
        }
        if (this.val$delegate != null) {
            this.val$delegate.onDetectResult(code, drectResult);
        }
        ((AVChatService) NIMClient.getService(AVChatService.class)).uploadNetDetectResult(drectResult.toJson());
    }
}
