/*
 * Read-only view of one rendered SDK video frame. The frame's buffer is wrapped once at
 * construction, and the getters for size, rotation and timestamp read the underlying frame.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 *
 * 从视频渲染接口收到的一帧数据的详细信息。
 */
public class AVChatVideoFrame {
    private final VideoFrame frame;
    private final AVChatBuffer buffer;

    public AVChatVideoFrame(VideoFrame frame) {
        this.frame = frame;
        // Wrapped once here, so getBuffer returns null whenever wrap does not recognise the
        // frame's buffer type.
        buffer = AVChatBuffer.wrap(frame.getBuffer());
    }

    public AVChatBuffer getBuffer() {
        return buffer;
    }

    public int getRotatedHeight() {
        return frame.getRotatedHeight();
    }

    public int getRotatedWidth() {
        return frame.getRotatedWidth();
    }

    public int getRotation() {
        return frame.getRotation();
    }

    public long getTimestampNs() {
        return frame.getTimestampNs();
    }

    /**
     * @see VideoFrame#release()
     */
    public void release() {
        // Acts on the whole underlying frame, not only the wrapped buffer.
        frame.release();
    }

    /**
     * @see VideoFrame#retain()
     */
    public void retain() {
        frame.retain();
    }
}
