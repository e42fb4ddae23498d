/*
 * Bridges the engine's FileVideoCapturer into the AVChatVideoCapturer type; the constructor passes
 * the path up and can throw IOException.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.FileVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

import java.io.IOException;

/**
 * 从视频文件采集。
 */
public class AVChatFileVideoCapturer extends FileVideoCapturer implements AVChatVideoCapturer {
    public AVChatFileVideoCapturer(String path) throws IOException {
        super(path);
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        // The superclass already makes this an IVideoCapturer, so it returns itself.
        return this;
    }
}
