/*
 * Wraps a video-frame buffer from the underlying SDK and passes each Buffer call through to it.
 * The static wrap method picks the concrete subclass from the buffer's runtime type and returns
 * null for any buffer kind it does not recognise. The cropAndScale method re-wraps the delegate's
 * result, so callers get back the same wrapper type. The retain, release and toI420 methods act on
 * the wrapped buffer directly.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.VideoFrame;

/**
 *
 * VideoFrame里的原始数据。
 */
public abstract class AVChatBuffer implements VideoFrame.Buffer {
    /**
     * The wrapped buffer. It is set once in the constructor and is the target of every delegated
     * call.
     */
    private final VideoFrame.Buffer buffer;

    AVChatBuffer(VideoFrame.Buffer buffer) {
        this.buffer = buffer;
    }

    /**
     * I420 is tested before texture, so a buffer that implements both interfaces is wrapped as
     * I420.
     */
    static AVChatBuffer wrap(VideoFrame.Buffer buffer) {
        if (buffer instanceof VideoFrame.I420Buffer) {
            VideoFrame.I420Buffer i420 = (VideoFrame.I420Buffer) buffer;
            return new AVChatI420Buffer(i420);
        } else if (buffer instanceof VideoFrame.TextureBuffer) {
            VideoFrame.TextureBuffer texture = (VideoFrame.TextureBuffer) buffer;
            return new AVChatTextureBuffer(texture);
        }
        // Any other buffer kind gives null, and callers such as cropAndScale pass that null on.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AVChatBuffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // The delegate's cropped buffer goes back through wrap, so the result is null if it is
        // neither I420 nor texture.
        return wrap(buffer.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight));
    }

    /**
     * {@inheritDoc}
     * @see VideoFrame.Buffer#getHeight()
     */
    @Override
    public int getHeight() {
        return buffer.getHeight();
    }

    /**
     * {@inheritDoc}
     * @see VideoFrame.Buffer#getWidth()
     */
    @Override
    public int getWidth() {
        return buffer.getWidth();
    }

    /**
     * {@inheritDoc}
     * @see VideoFrame.Buffer#release()
     */
    @Override
    public void release() {
        buffer.release();
    }

    /**
     * {@inheritDoc}
     * @see VideoFrame.Buffer#retain()
     */
    @Override
    public void retain() {
        buffer.retain();
    }

    /**
     * {@inheritDoc}
     * @see VideoFrame.Buffer#toI420()
     */
    @Override
    public VideoFrame.I420Buffer toI420() {
        // Returns the SDK's own I420 buffer without wrapping it in an AVChatBuffer.
        return buffer.toI420();
    }
}
