// Stand-in for a GL texture frame (no GPU here): keeps the texture id and matrix; its I420 form is blank.
package com.netease.nrtc.video.frame;

import android.graphics.Matrix;
import android.os.Handler;

import com.netease.nrtc.sdk.video.VideoFrame;

public class TextureFrameBuffer implements VideoFrame.TextureBuffer {

    private final int width;
    private final int height;
    private final Type type;
    private final int textureId;
    private final Matrix transformMatrix;
    private final Runnable releaseCallback;
    private int refCount = 1;

    public TextureFrameBuffer(int width, int height, Type type, int textureId, Matrix transformMatrix,
                              Handler toI420Handler, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.textureId = textureId;
        this.transformMatrix = transformMatrix;
        this.releaseCallback = releaseCallback;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        // Unlike a real texture frame, no texture pixels are read, and toI420Handler is never
        // used.
        return I420FrameBuffer.allocate(width, height);
    }

    @Override
    public synchronized void retain() {
        ++refCount;
    }

    @Override
    public void release() {
        boolean last;
        synchronized (this) {
            last = --refCount == 0;
        }
        if (last && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Crop offsets are ignored and the matrix is kept unchanged.
        return new TextureFrameBuffer(scaleWidth, scaleHeight, type, textureId, transformMatrix, null, null);
    }
}
