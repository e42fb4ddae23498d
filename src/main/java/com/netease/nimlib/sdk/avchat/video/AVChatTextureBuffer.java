/*
 * Wraps an engine texture buffer through AVChatBuffer; the package-private constructor adds no
 * behavior.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 * 纹理格式的帧数据。
 */
public class AVChatTextureBuffer extends AVChatBuffer implements VideoFrame.TextureBuffer {
    AVChatTextureBuffer(VideoFrame.TextureBuffer buffer) {
        super(buffer);
    }
}
