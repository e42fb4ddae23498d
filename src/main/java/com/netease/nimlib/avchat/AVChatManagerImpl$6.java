package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.RequestCallback;

final class AVChatManagerImpl$6 implements RequestCallback<KeepCallingResult> {
    final AVChatManagerImpl this$0;

    AVChatManagerImpl$6(AVChatManagerImpl this$0) {
        this.this$0 = this$0;
    }

    /**
     * Proceeds only when access$6900 passes. With uids left, they become the user list and
     * keepCallingTask is rescheduled 5000 ms later; otherwise the task is cancelled. Failures and
     * exceptions do nothing.
     */
    public final void onSuccess(KeepCallingResult result) {
        if (AVChatManagerImpl.access$6900(this.this$0, "current chat info is null when send keep calling notify has response")) {
            if (result.hasUids()) {
                this.this$0.currentChat.setUserList(result.getUidList());
                this.this$0.handler.postDelayed(this.this$0.keepCallingTask, 5000);
                return;
            }
            this.this$0.handler.removeCallbacks(this.this$0.keepCallingTask);
        }
    }

    public final void onFailed(int code) {
    }

    public final void onException(Throwable exception) {
    }
}
