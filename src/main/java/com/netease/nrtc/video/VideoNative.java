/*
 * Wraps a native video engine behind a single handle. create obtains the handle from createNative,
 * passing an audio engine handle, and reports failure when it is 0. Every other public method
 * forwards its arguments plus the handle to a matching native method and returns that method's
 * result unchanged. dispose frees the engine and resets the handle to 0, so create must come first
 * and other calls should wait until create runs again. create and dispose also bracket the trace
 * facility with acquire and release.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public class VideoNative {

    /**
     * Called only from dispose, before the handle is cleared.
     */
    private native void disposeNative(long videoHandle);

    /**
     * A result of 0 means no engine was made; create treats that as failure.
     */
    private native long createNative(long audioDevice);

    /**
     * Registers the callback object passed to setEncodedFrameCallback.
     */
    private native void registerSender(long videoHandle, FrameEncodedCallback callback);

    /**
     * Registers the snapshot receiver passed to setSnapshooter; takeSnapshot triggers it through
     * snapshot.
     */
    private native void registerSnapshooter(long videoHandle, ISnapshooter callback);

    private native void registerRender(long videoHandle, long render);

    private native void setSurfaceTextureHelper(long videoHandle, SurfaceTextureHelper surfaceTextureHelper);

    private native void setVideoHwAcceleration(long videoHandle, Object eglContext);

    /**
     * The rate crosses as a float, and setTargetFrameRate hands back the native int result
     * directly.
     */
    private native int setFrameRate(long videoHandle, float frameRate);

    private native void snapshot(long videoHandle);

    private native int onRemoteFrameRending(long videoHandle, byte[] data, int size, boolean isYV12, int width, int height, int rotationDegrees, long tsMs, boolean renderImmediately);

    private native int onFrameCaptured(long videoHandle, byte[] frame, int length, int width, int height,
                                       int rotationDegrees, int pixelFmt, boolean givenRotation, int rotation,
                                       int bitrate, int targetFps, int targetBitrate, byte[] data, int audioSize);

    private native int onTextureFrameCaptured(long videoHandle, int oes, int width, int height, float transformMatrixs[],
                                              int rotationDegrees, long timestampNs, boolean renderRemote, boolean uploadRgb,
                                              int pixelFmt);

    private native int registerReceiveCodec(long videoHandle, int payloadType, int width, int height);

    private native int registerSendCodec(long videoHandle, int payloadType, int width, int height, float capture,
                                         int maxBitrate, int minBitrate, int maxQP, boolean opaque, String tag);

    private native int renderCaptureFrame(long videoHandle, boolean mix, int pixelFmt, boolean needSnap);

    private native int encodeCaptureFrame(long videoHandle, boolean keyFrame, long captureSequence, int samplePercent, int avgLatency, boolean auxFrame);

    private native int requestKeyFrame(long videoHandle);

    private native int setBitrate(long videoHandle, int bps);

    private native boolean registerAVRecording(long videoHandle, long recording);

    /**
     * Reached only through cacheVideoFrameWith, whose encodeData argument becomes picData here.
     */
    private native int cacheVideoFrame(long videoHandle, byte[] picData, byte[] auxData, int timeStampMs, int width, int height, int payloadSize, boolean keyFrame, int frameIndex);

    /********************************** Video **********************************/

    public int setTargetFrameRate(float frameRate) {
        return setFrameRate(nativeHandle, frameRate);
    }

    public int setTargetBitrate(int bitrate) {
        return setBitrate(nativeHandle, bitrate);
    }

    public int registerReceiveCodecWith(int payloadType, int width, int height) {
        return registerReceiveCodec(nativeHandle, payloadType, width, height);
    }

    public int registerSendCodecWith(int payloadType, int width, int height, float capture,
                                     int maxBitrate, int minBitrate, int maxQP, boolean opaque, String tag) {
        return registerSendCodec(nativeHandle, payloadType, width, height, capture, maxBitrate, minBitrate, maxQP, opaque, tag);
    }

    public int onTextureFrameCapturedWith(int oes, int width, int height, float transformMatrixs[],
                                          int rotationDegrees, long timestampNs, boolean renderRemote, boolean uploadRgb, int pixelFmt) {
        return onTextureFrameCaptured(nativeHandle, oes, width, height, transformMatrixs, rotationDegrees, timestampNs, renderRemote, uploadRgb, pixelFmt);
    }

    public int renderCaptureFrameWith(boolean mix, int pixelFmt, boolean needSnap) {
        return renderCaptureFrame(nativeHandle, mix, pixelFmt, needSnap);
    }
    public int encodeCaptureFrameWith(boolean keyFrame, long captureSequence, int samplePercent, int avgLatency, boolean auxFrame) {
        return encodeCaptureFrame(nativeHandle, keyFrame, captureSequence, samplePercent, avgLatency, auxFrame);
    }

    /**
     * The useSpi argument is passed into the native parameter named givenRotation; all other
     * arguments keep their order.
     */
    public int onFrameCapturedWith(byte[] frame, int length, int width, int height, int rotationDegrees, int pixelFmt, boolean useSpi, int rotation, int bitrate, int targetFps, int targetBitrate, byte[] data, int audioSize) {
        return onFrameCaptured(nativeHandle, frame, length, width, height, rotationDegrees, pixelFmt, useSpi, rotation, bitrate, targetFps, targetBitrate, data, audioSize);
    }

    public int onRemoteFrameRendingWith(byte[] data, int size, boolean isYV12, int width, int height, int rotationDegrees, long tsMs, boolean renderImmediately) {
        return onRemoteFrameRending(nativeHandle, data, size, isYV12, width, height, rotationDegrees, tsMs, renderImmediately);
    }

    public int cacheVideoFrameWith(byte[] encodeData, byte[] auxData, int timeStampMs, int width, int height, int payloadSize, boolean keyFrame, int frameIndex) {
        return cacheVideoFrame(nativeHandle, encodeData, auxData, timeStampMs, width, height, payloadSize, keyFrame, frameIndex);
    }

    /**
     * The native engine is freed before the handle is cleared, and tracing is released only after
     * the final log line.
     */
    public void dispose() {
        disposeNative(nativeHandle);
        // A zero handle marks the engine as gone until create sets it again.
        nativeHandle = 0;
        Trace.info("VideoNative", "video engine dispose");
        // Balances the Trace.acquire in create, so each create should be matched by one dispose.
        Trace.release();
    }

    public void setEncodedFrameCallback(FrameEncodedCallback callback) {
        registerSender(nativeHandle, callback);
    }

    public void setSnapshooter(ISnapshooter callback) {
        registerSnapshooter(nativeHandle, callback);
    }

    public void bindSurfaceTextureHelper(SurfaceTextureHelper surfaceTextureHelper) {
        setSurfaceTextureHelper(nativeHandle, surfaceTextureHelper);
    }

    public void setHwAcceleration(Object eglContext){
        setVideoHwAcceleration(nativeHandle, eglContext);
    }

    /**
     * Tracing is acquired before the engine is made so creation can be logged; the acquire happens
     * even when createNative returns 0.
     */
    public boolean create(long audioEngine) {
        Trace.acquire();
        Trace.info("VideoNative", "video engine create");
        nativeHandle = createNative(audioEngine);
        return nativeHandle != 0;
    }

    public int sendKeyFrameRequest() {
        return requestKeyFrame(nativeHandle);
    }

    public boolean enableAVRecording(long recording){
        return registerAVRecording(nativeHandle, recording);
    }

    public void takeSnapshot() {
        snapshot(nativeHandle);
    }

    /**
     * The renderer is passed as a native handle value, not as a Java object.
     */
    public void setRender(long render) {
        registerRender(nativeHandle, render);
    }

    /**
     * Native engine handle: 0 before create, after a create that failed, and after dispose.
     */
    private long nativeHandle;
}
