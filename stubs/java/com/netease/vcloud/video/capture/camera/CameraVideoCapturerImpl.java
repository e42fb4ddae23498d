// Stand-in for the camera device: a fixed list of sizes, one blank NV21 frame per start or format change.
package com.netease.vcloud.video.capture.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CaptureFormatSelector;
import com.netease.vcloud.video.capture.CapturerObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraVideoCapturerImpl implements CameraVideoCapturer {
    private static final int[][] SIZES = {{320, 240}, {640, 480}, {1280, 720}, {1920, 1080}};
    private static final List<CaptureConfig.FpsRange> FPS_RANGES = Arrays.asList(
            new CaptureConfig.FpsRange(15000, 30000), new CaptureConfig.FpsRange(30000, 30000));
    private static final int MAX_ZOOM = 10;

    private boolean front;
    private final CameraEventsHandler events;
    private CapturerObserver observer;
    private AreaFocusCallback focusCallback;
    private boolean keepRatio = true;
    private boolean running;
    private CaptureConfig config;
    private int zoom, exposure;

    public CameraVideoCapturerImpl(boolean isFrontCamera, CameraEventsHandler eventsHandler, boolean useCamera2) {
        front = isFrontCamera;
        events = eventsHandler;
    }

    @Override
    public void initialize(Context applicationContext, CapturerObserver frameObserver, SurfaceView startSurface) {
        observer = frameObserver;
    }

    private void pickFormat(int width, int height, int fps) {
        List<SupportedVideoSize> sizes = new ArrayList<>();
        for (int[] s : SIZES) sizes.add(new SupportedVideoSize(s[0], s[1]));
        SupportedVideoSize size = keepRatio ? CaptureFormatSelector.findBestSizeWithAspect(sizes, width, height)
                : CaptureFormatSelector.findSmallestSizeAtLeast(sizes, width, height);
        config = new CaptureConfig(size.getWidth(), size.getHeight(), CaptureFormatSelector.findClosestFpsRange(FPS_RANGES, fps));
    }

    private void deliverFrame() {
        // Rotation is fixed at 270 for the front camera and 90 for the back one; a real camera
        // takes it from the device's sensor orientation.
        observer.onByteBufferFrameCaptured(front ? 270 : 90, new byte[config.frameSize()], config,
                config.width, config.height, false, System.nanoTime());
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        pickFormat(width, height, fps);
        running = true;
        if (events != null) events.onCameraOpening(front ? 1 : 0);
        observer.onCapturerStarted(true);
        // Only one frame, all zero bytes, is sent for each start or format change; a real camera
        // keeps sending frames at the chosen rate until it is stopped.
        deliverFrame();
        if (events != null) events.onFirstFrameAvailable();
    }

    @Override
    public void setSupportedSizeRatio(boolean supported) {
        keepRatio = supported;
    }

    @Override
    public void stopCapture() {
        if (!running) return;
        running = false;
        observer.onCapturerStopped();
        if (events != null) events.onCameraClosed();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        pickFormat(width, height, fps);
        if (running) deliverFrame();
    }

    @Override
    public void setCallbackBufferNum(int num) {
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public SurfaceTexture getCameraTexture() {
        return null;
    }

    @Override
    public void onConfigurationChanged() {
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        // Switches at once and reports done on the calling thread, with no camera reopened and no
        // new frame sent; a real switch finishes asynchronously after the other camera opens.
        front = !front;
        if (switchHandler != null) switchHandler.onCameraSwitchDone(front);
    }

    @Override
    public void setAutoFocus(boolean focusEnabled) {
    }

    @Override
    public int setFlash(boolean flashOn) {
        return 0;
    }

    @Override
    public void setFocusArea(float touchX, float touchY, int areaSize) {
        if (focusCallback != null) {
            focusCallback.FocusArea(new Rect((int) touchX - areaSize / 2, (int) touchY - areaSize / 2,
                    (int) touchX + areaSize / 2, (int) touchY + areaSize / 2));
        }
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void setFocusAreaCallback(AreaFocusCallback focusAreaCallback) {
        focusCallback = focusAreaCallback;
    }

    @Override
    public void setZoom(int zoom) {
        this.zoom = Math.max(0, Math.min(zoom, MAX_ZOOM));
    }

    @Override
    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    @Override
    public int getCurrentZoom() {
        return zoom;
    }

    @Override
    public int getMaxExposureCompensation() {
        return 4;
    }

    @Override
    public int getMinExposureCompensation() {
        return -4;
    }

    @Override
    public int getExposureCompensation() {
        return exposure;
    }

    @Override
    public void setExposureCompensation(int value) {
        exposure = Math.max(-4, Math.min(value, 4));
    }
}
