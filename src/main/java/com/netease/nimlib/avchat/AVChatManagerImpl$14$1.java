package com.netease.nimlib.avchat;

final class AVChatManagerImpl$14$1 implements Runnable {
    final AVChatManagerImpl$14 this$1;
    final long val$uid;

    AVChatManagerImpl$14$1(AVChatManagerImpl$14 this$1, long uid) {
        this.this$1 = this$1;
        this.val$uid = uid;
    }

    /**
     * The callback is read when the task runs, not when it was posted, hence the null check here.
     */
    public final void run() {
        if (this.this$1.this$0.userJoinedCallback != null) {
            this.this$1.this$0.userJoinedCallback.onUserJoined(this.val$uid);
        }
    }
}
