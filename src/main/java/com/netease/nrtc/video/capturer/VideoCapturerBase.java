package com.netease.nrtc.video.capturer;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

/**
 * Base of capturers whose frames come from the application: it keeps the observer that the frames
 * go to; starting and stopping are the subclass's.
 */
public abstract class VideoCapturerBase extends IVideoCapturer {

    private VideoCapturerObserver observer;

    @Override
    public Type getType() {
        return Type.EXTERNAL;
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                           VideoCapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    public VideoCapturerObserver getVideoCapturerObserver() {
        return observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void dispose() {
    }
}
