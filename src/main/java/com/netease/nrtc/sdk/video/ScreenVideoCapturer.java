/*
 * Public screen capturer that passes the screen-capture permission result Intent and the
 * MediaProjection callback straight to ScreenCapturerBase; the class is marked for API 21 and up.
 */
package com.netease.nrtc.sdk.video;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.video.capturer.ScreenCapturerBase;

/**
 * 屏幕视频捕获
 */
@TargetApi(21)
public class ScreenVideoCapturer extends ScreenCapturerBase {
    public ScreenVideoCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        super(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }
}
