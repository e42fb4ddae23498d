// Stand-in for the Camera1 capturer (no camera here): one front and one back camera sending grey NV21 frames.
package com.netease.nrtc.video.capturer.camera;

import android.content.Context;

import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.video.capturer.StandInFrameSource;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public class Camera1Capturer extends CameraVideoCapturer {

    private final StandInFrameSource source = new StandInFrameSource();
    private VideoCapturerObserver observer;
    private boolean front = true;
    private int zoom;
    private boolean flash;

    public Camera1Capturer(boolean captureToTexture, boolean unused) {
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper helper, VideoCapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Mirroring follows the front flag only at start; unlike a real camera switch,
        // switchCamera while capturing changes no frames.
        source.start(observer, width, height, framerate, front);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        source.change(width, height, framerate);
    }

    @Override
    public void stopCapture() {
        source.stop();
    }

    @Override
    public void dispose() {
        source.stop();
    }

    @Override
    public boolean hasMultipleCameras() {
        return true;
    }

    @Override
    public int switchCamera() {
        front = !front;
        return 0;
    }

    @Override
    public void setZoom(int value) {
        zoom = Math.max(0, Math.min(value, getMaxZoom()));
    }

    @Override
    public int getCurrentZoom() {
        return zoom;
    }

    @Override
    public int getMaxZoom() {
        return 10;
    }

    @Override
    public int setFlash(boolean enable) {
        flash = enable;
        return 0;
    }

    /**
     * Empty: unlike a real camera, no focus area is applied.
     */
    @Override
    public void setFocusAreas(float x, float y) {
    }

    @Override
    public void setMeteringAreas(float x, float y) {
    }
}
