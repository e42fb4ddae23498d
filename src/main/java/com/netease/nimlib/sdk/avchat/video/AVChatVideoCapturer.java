/*
 * Common type for capturers, each of which unwraps to the engine's IVideoCapturer.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.IVideoCapturer;

/**
 * 音视频通话的视频采集器。
 */
public interface AVChatVideoCapturer {
    IVideoCapturer asVideoCapturer();
}
