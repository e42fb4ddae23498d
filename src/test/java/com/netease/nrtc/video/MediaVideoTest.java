package com.netease.nrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.model.ReceiverConfig;
import com.netease.nrtc.video.model.ReceiverStats;
import com.netease.nrtc.video.render.NativeVideoRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

/** Video jobs through the classes the engine drives: VideoNative, VideoSnapshooter, ReceiverManager. */
@RunWith(RobolectricTestRunner.class)
public class MediaVideoTest {

    static {
        System.loadLibrary("nrtc_engine");
    }

    static class CountingRender extends ExternalVideoRender {
        final AtomicInteger frames = new AtomicInteger();
        volatile int width;

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            width = frame.getRotatedWidth();
            frames.incrementAndGet();
        }
    }

    /** H.264-framed packet: start code, IDR or non-IDR slice header, then what the stand-in encoder writes (size, sequence). */
    private static byte[] packet(boolean key, int w, int h, int seq) {
        return new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (w >> 8), (byte) w, (byte) (h >> 8), (byte) h,
                0, 0, (byte) (seq >> 8), (byte) seq};
    }

    @Test
    public void snapshotWritesJpegOfCapturedFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] saved = new String[1];
        VideoNative video = new VideoNative();
        assertTrue(video.create(0));
        CountingRender preview = new CountingRender();
        NativeVideoRenderer renderer = new NativeVideoRenderer(preview);
        video.setRender(renderer.handle);
        video.setSnapshooter(new VideoSnapshooter(app, 0, (uid, ok, path) -> saved[0] = ok ? path : "failed"));
        video.takeSnapshot();
        assertEquals("failed", saved[0]);

        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        assertEquals(0, video.onFrameCapturedWith(nv21, nv21.length, 64, 48, 0, ImageFormat.NV21, false, 0, 0, 15, 0, null, 0));
        assertEquals(1, preview.frames.get());
        video.takeSnapshot();
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            assertEquals(2, in.read(head));
        }
        assertEquals(0xFFD8, ((head[0] & 0xff) << 8) | (head[1] & 0xff));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0]);
        assertNotNull(saved[0], jpeg);
        assertEquals(64, jpeg.getWidth());
        video.setRender(0);
        renderer.release();
        video.dispose();
    }

    @Test
    public void receivedFramesComeOutAtTargetRate() throws Exception {
        ReceiverManager receivers = new ReceiverManager(RuntimeEnvironment.getApplication(), new ReceiverConfig());
        receivers.addReceiver(7, 96);
        receivers.setReceiverFrameRate(7, 10);
        CountingRender render = new CountingRender();
        assertTrue(receivers.setRenderer(7, render, true, 0));
        receivers.pushFrame(7, 96, packet(false, 320, 240, 0), 13, false);
        for (int i = 1; i <= 60; i++) {
            receivers.pushFrame(7, 96, packet(i == 1, 320, 240, i), 13, false);
            Thread.sleep(33);
        }
        Thread.sleep(100);
        ReceiverStats stats = receivers.getStats(7);
        receivers.releaseAll();
        assertEquals(61, stats.receivedFrames);
        assertEquals(320, render.width);
        // 60 frames over 2 s at 30 fps, passed on at about 10 fps; the frame before the first key frame is not drawn
        assertTrue(stats.toString(), stats.decodedFrames >= 18 && stats.decodedFrames <= 28);
        assertEquals(stats.decodedFrames - 1, render.frames.get());
    }
}
