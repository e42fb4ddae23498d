package com.netease.nrtc.video.frame;

import com.netease.nrtc.sdk.video.VideoFrame;

import java.nio.ByteBuffer;

/**
 * I420 planes wrapped without a copy; the release callback runs when the last holder releases.
 */
public class I420FrameBuffer implements VideoFrame.I420Buffer {

    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private int refCount = 1;

    private I420FrameBuffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                            ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    public static I420FrameBuffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                       int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        return new I420FrameBuffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    /**
     * A fresh buffer of its own memory.
     */
    public static I420FrameBuffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height + strideUV * chromaHeight * 2);
        return wrap(width, height, slice(buffer, 0, width * height), width,
                slice(buffer, width * height, strideUV * chromaHeight), strideUV,
                slice(buffer, width * height + strideUV * chromaHeight, strideUV * chromaHeight), strideUV, null);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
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
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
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

    /**
     * Nearest-neighbour crop and scale into a new buffer.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        I420FrameBuffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(getDataY(), strideY, cropX, cropY, cropWidth, cropHeight, out.getDataY(), out.strideY, scaleWidth, scaleHeight);
        int w = (scaleWidth + 1) / 2;
        int h = (scaleHeight + 1) / 2;
        scalePlane(getDataU(), strideU, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2, out.getDataU(), out.strideU, w, h);
        scalePlane(getDataV(), strideV, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2, out.getDataV(), out.strideV, w, h);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int srcW, int srcH,
                                   ByteBuffer dst, int dstStride, int dstW, int dstH) {
        for (int y = 0; y < dstH; y++) {
            int sy = y0 + (srcH <= 0 ? 0 : y * srcH / dstH);
            for (int x = 0; x < dstW; x++) {
                int sx = x0 + (srcW <= 0 ? 0 : x * srcW / dstW);
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
