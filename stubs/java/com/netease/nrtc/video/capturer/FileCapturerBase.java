// Stand-in for the video-file capturer (no file decoding here): checks the file, then sends grey frames.
package com.netease.nrtc.video.capturer;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class FileCapturerBase extends IVideoCapturer {

    private final StandInFrameSource source = new StandInFrameSource();
    private VideoCapturerObserver observer;

    public FileCapturerBase(String path) throws IOException {
        // Only readability is checked; unlike a real file capturer, the video is never decoded, so
        // its pictures never reach the observer.
        if (path == null || !new File(path).canRead()) {
            throw new FileNotFoundException("can not open video file " + path);
        }
    }

    @Override
    public Type getType() {
        return Type.FILE;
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
