// Stand-in for a capture device's frame stream (no camera or screen here): grey NV21 frames at the asked rate.
package com.netease.nrtc.video.capturer;

import android.graphics.ImageFormat;
import android.os.SystemClock;

import com.netease.nrtc.sdk.video.IVideoCapturer;

import java.util.Arrays;

public class StandInFrameSource {

    private Thread thread;
    private volatile boolean running;
    private volatile int width;
    private volatile int height;
    private volatile int fps;

    public synchronized boolean start(IVideoCapturer.VideoCapturerObserver observer, int width, int height, int fps, boolean mirror) {
        if (observer == null || width <= 0 || height <= 0 || fps <= 0) {
            return false;
        }
        change(width, height, fps);
        if (running) {
            return true;
        }
        running = true;
        thread = new Thread(() -> {
            observer.onCapturerStarted(true);
            while (running) {
                int w = this.width;
                int h = this.height;
                byte[] frame = new byte[w * h * 3 / 2];
                Arrays.fill(frame, (byte) 128);
                observer.onByteBufferFrameCaptured(frame, w, h, 0, ImageFormat.NV21, w, 0, SystemClock.elapsedRealtimeNanos(), mirror);
                try {
                    Thread.sleep(1000 / this.fps);
                } catch (InterruptedException e) {
                    break;
                }
            }
            observer.onCapturerStopped();
        }, "standin_capture");
        thread.start();
        return true;
    }

    public void change(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
