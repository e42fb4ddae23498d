/*
 * Adapts a camera video capturer to the AVChatCameraCapturer type. Every call, return value
 * included, is forwarded unchanged to the wrapped capturer, and asVideoCapturer returns that same
 * wrapped object.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

public final class CameraCapturerAdapter extends AVChatCameraCapturer {

    /**
     * Stored as given. If it is null, every forwarding method throws NullPointerException except
     * asVideoCapturer, which returns null.
     */
    private final CameraVideoCapturer capturer;

    public CameraCapturerAdapter(CameraVideoCapturer capturer) {
        this.capturer = capturer;
    }

    @Override
    public IVideoCapturer asVideoCapturer() {
        return capturer;
    }

    @Override
    public int getCurrentZoom() {
        return capturer.getCurrentZoom();
    }

    @Override
    public int getMaxZoom() {
        return capturer.getMaxZoom();
    }

    @Override
    public int setFlash(boolean on) {
        return capturer.setFlash(on);
    }

    @Override
    public void setFocusAreas(float x, float y) {
        capturer.setFocusAreas(x, y);
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        capturer.setMeteringAreas(x, y);
    }

    @Override
    public void setZoom(int value) {
        capturer.setZoom(value);
    }

    @Override
    public int switchCamera() {
        return capturer.switchCamera();
    }
}
