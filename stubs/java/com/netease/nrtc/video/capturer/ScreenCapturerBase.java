// Stand-in for the screen-cast capturer (no MediaProjection here): sends grey frames of the asked size.
package com.netease.nrtc.video.capturer;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public abstract class ScreenCapturerBase extends IVideoCapturer {

    private final StandInFrameSource source = new StandInFrameSource();
    private VideoCapturerObserver observer;

    /**
     * Both arguments are dropped: unlike a real screen capturer, no MediaProjection is made from
     * the permission result.
     */
    public ScreenCapturerBase(Intent permissionResultData, MediaProjection.Callback callback) {
    }

    @Override
    public Type getType() {
        return Type.SCREEN_CAST;
    }

    @Override
    public void initialize(Context applicationContext, SurfaceTextureHelper helper, VideoCapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        source.start(observer, width, height, framerate, false);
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
}
