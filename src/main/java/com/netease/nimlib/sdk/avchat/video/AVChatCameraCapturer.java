/*
 * Abstract capturer that adds camera controls for switching, zoom, flash, and focus or metering
 * points, and leaves asVideoCapturer to subclasses.
 */
package com.netease.nimlib.sdk.avchat.video;

/**
 * 摄像头采集器。
 */
public abstract class AVChatCameraCapturer implements AVChatVideoCapturer {
    public abstract int switchCamera();

    public abstract void setZoom(int value);

    public abstract int getCurrentZoom();

    public abstract int getMaxZoom();

    public abstract int setFlash(boolean on);

    public abstract void setFocusAreas(float x, float y);

    public abstract void setMeteringAreas(float x, float y);
}
