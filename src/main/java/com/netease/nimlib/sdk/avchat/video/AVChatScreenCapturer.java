/*
 * Bridges the engine's ScreenVideoCapturer into AVChatVideoCapturer; the constructor forwards the
 * screen-capture permission Intent and the MediaProjection callback.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.sdk.video.ScreenVideoCapturer;

/**
 * 屏幕采集。
 */
public class AVChatScreenCapturer extends ScreenVideoCapturer implements AVChatVideoCapturer {
    public AVChatScreenCapturer(Intent permissionIntent, MediaProjection.Callback callback) {
        super(permissionIntent, callback);
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        // The superclass already makes this an IVideoCapturer, so it returns itself.
        return this;
    }
}
