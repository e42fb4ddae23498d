/*
 * Wraps an engine I420 buffer, handing it to AVChatBuffer and keeping its own typed reference, so
 * every plane and stride getter delegates to it.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

/**
 * I420 格式的帧数据。
 */
public class AVChatI420Buffer extends AVChatBuffer implements VideoFrame.I420Buffer {
    private final VideoFrame.I420Buffer buffer;

    /**
     * Package-private, so only code in this package can wrap a buffer.
     */
    AVChatI420Buffer(VideoFrame.I420Buffer buffer) {
        super(buffer);
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer getDataY() {
        // The plane getters pass straight through; read each plane with its own stride, since in
        // I420 the U and V planes are half the width and height of Y.
        return buffer.getDataY();
    }

    @Override
    public ByteBuffer getDataU() {
        return buffer.getDataU();
    }

    @Override
    public ByteBuffer getDataV() {
        return buffer.getDataV();
    }

    @Override
    public int getStrideY() {
        return buffer.getStrideY();
    }

    @Override
    public int getStrideU() {
        return buffer.getStrideU();
    }

    @Override
    public int getStrideV() {
        return buffer.getStrideV();
    }
}
