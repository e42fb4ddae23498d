// Stand-in for the GL renderer behind SurfaceViewRenderer (no GPU here): uploads I420 frames, counts fps, serves frame listeners.
package com.netease.nrtc.video.render;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.Surface;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.GlDrawer;
import com.netease.nrtc.video.gl.YuvTextureUploader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EglRenderer {

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    public interface FpsReporter {
        void onReportedFps(float fps);
    }

    private final FpsReporter fpsReporter;
    private final YuvTextureUploader uploader = new YuvTextureUploader();
    private final List<FrameListener> frameListeners = new ArrayList<>();
    private long fpsStartMs;
    private int framesSinceReport;

    public EglRenderer(FpsReporter fpsReporter) {
        this.fpsReporter = fpsReporter;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlDrawer drawer) {
        fpsStartMs = SystemClock.elapsedRealtime();
        framesSinceReport = 0;
    }

    public void createEglSurface(Surface surface) {
    }

    /**
     * Uses the frame without releasing it; the caller releases it.
     */
    public void renderFrame(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        uploader.uploadFrame(i420);
        List<FrameListener> listeners;
        synchronized (frameListeners) {
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        for (FrameListener listener : listeners) {
            listener.onFrame(toBitmap(i420));
        }
        i420.release();
        framesSinceReport++;
        long now = SystemClock.elapsedRealtime();
        if (now - fpsStartMs >= 1000) {
            fpsReporter.onReportedFps(framesSinceReport * 1000f / (now - fpsStartMs));
            fpsStartMs = now;
            framesSinceReport = 0;
        }
    }

    /**
     * Builds a full-size grey image from the Y plane only, and the scale passed to
     * addFrameListener is ignored; the GL renderer gives listeners a colour bitmap of the drawn
     * frame, scaled by that factor.
     */
    private static Bitmap toBitmap(VideoFrame.I420Buffer i420) {
        int w = i420.getWidth();
        int h = i420.getHeight();
        ByteBuffer y = i420.getDataY();
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int l = y.get(row * i420.getStrideY() + col) & 0xff;
                pixels[row * w + col] = 0xff000000 | (l << 16) | (l << 8) | l;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Does nothing here, as nothing is drawn; the GL renderer flips the drawn image horizontally.
     */
    public void setMirror(boolean mirror) {
    }

    public void setLayoutAspectRatio(float ratio) {
    }

    public void clearImage() {
    }

    public void setSessionId(long sessionId) {
    }

    /**
     * The listener gets the next frame once.
     */
    public void addFrameListener(FrameListener listener, float scale) {
        addFrameListener(listener, scale, null);
    }

    public void addFrameListener(FrameListener listener, float scale, GlDrawer drawer) {
        synchronized (frameListeners) {
            frameListeners.add(listener);
        }
    }

    public void removeFrameListener(FrameListener listener) {
        synchronized (frameListeners) {
            frameListeners.remove(listener);
        }
    }

    public void release() {
        uploader.release();
    }

    public void release(Runnable onReleased) {
        release();
        onReleased.run();
    }
}
