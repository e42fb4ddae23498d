/*
 * Drives video three ways under Robolectric, with the native engine library loaded: through two
 * engines in one channel, through ReceiverManager directly, and through the hardware codec
 * helpers. CountingRender records the width, the first and last row luma and the count of the
 * frames it gets, and it can stall once. PushCapturer feeds a fixed two-band NV21 picture, and
 * packet builds the encoded packets fed to ReceiverManager. Events logs callbacks as text, and its
 * await polls that log while draining the main looper. The first test walks one session from
 * preview through publish, subscribe, snapshot and mute to a pushed local source, so each step
 * relies on the ones before it.
 */
package com.netease.nrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;


import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.ExternalVideoRender;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.codec.VideoHardwareDecoderHelper;
import com.netease.nrtc.video.codec.VideoHardwareEncoderHelper;
import com.netease.nrtc.video.model.ReceiverConfig;
import com.netease.nrtc.video.model.ReceiverStats;
import com.netease.nrtc.video.render.SurfaceViewRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.nrtc.MediaServers;

/** Video jobs through NRtc (capturer, renderers, publish, subscribe, snapshot), ReceiverManager and the codec helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rgb565Bitmap.class)
public class MediaVideoTest {

    static {
        // The static block loads the library before any test runs, so a missing library fails
        // class initialization and with it every test.
        System.loadLibrary("nrtc_engine");
    }

    static class CountingRender extends ExternalVideoRender {
        final AtomicInteger frames = new AtomicInteger();
        volatile int width;
        /** luma of the first and last row of the last frame; how long the next frame stalls the renderer */
        volatile String luma;
        volatile long stallMs;

        @Override
        public boolean initialize() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // Rotated width and height are used so the last-row index stays correct for rotated
            // frames.
            width = frame.getRotatedWidth();
            VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
            // Reads Y at offset 0 and at the start of the last row, which is stride times (height
            // minus 1). For PushCapturer's picture this gives 220/30.
            luma = (i420.getDataY().get(0) & 0xff) + "/" + (i420.getDataY().get(i420.getStrideY() * (frame.getRotatedHeight() - 1)) & 0xff);
            try {
                // The stall affects one frame only: stallMs is reset after the sleep, so later
                // frames run at full speed.
                Thread.sleep(stallMs);
            } catch (InterruptedException e) {
                // Wraps the interruption because onFrame cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            stallMs = 0;
            frames.incrementAndGet();
        }
    }

    /** The application's own source: push() hands an NV21 picture to the engine as a camera would. */
    public static class PushCapturer extends ExternalVideoCapturer {
        public void startCapture(int width, int height, int fps) { }
        public void changeCaptureFormat(int width, int height, int fps) { }
        public void stopCapture() { }
        public void dispose() { }

        public void push(int times) {
            // NV21 at 320 by 240 is 76800 luma bytes followed by 38400 chroma bytes. The top 120
            // rows are filled with 220 and the bottom 120 with 30, and chroma stays 0.
            byte[] nv21 = new byte[320 * 240 * 3 / 2];
            Arrays.fill(nv21, 0, 320 * 120, (byte) 220);
            Arrays.fill(nv21, 320 * 120, 320 * 240, (byte) 30);
            for (int i = 0; i < times; i++) {
                // The same buffer is handed over times times, with stride 320 and rotation 0.
                getVideoCapturerObserver().onByteBufferFrameCaptured(nv21, 320, 240, 0, ImageFormat.NV21, 320, 0, 0, false);
            }
        }
    }

    /** H.264-framed packet as the stand-in encoder writes it: start code, IDR or non-IDR slice header, size, sequence, luma. */
    private static byte[] packet(boolean key, int w, int h, int seq) {
        // The 13-byte header is a 4-byte start code, the NAL byte 0x65 or 0x41, width and height
        // as two big-endian bytes each, two zero bytes, and the low 16 bits of seq big-endian. It
        // is followed by w * h payload bytes, all set to 100.
        byte[] p = Arrays.copyOf(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) (w >> 8), (byte) w, (byte) (h >> 8),
                (byte) h, 0, 0, (byte) (seq >> 8), (byte) seq}, 13 + w * h);
        Arrays.fill(p, 13, p.length, (byte) 100);
        return p;
    }

    /** Records every NRtcCallbackEx event as "name arg1 arg2 ...". */
    static final class Events {
        final List<String> list = new CopyOnWriteArrayList<>();
        final NRtcCallbackEx callback = (NRtcCallbackEx) Proxy.newProxyInstance(NRtcCallbackEx.class.getClassLoader(),
                new Class[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    // A proxy receives null args for methods without parameters, hence the empty
                    // array.
                    for (Object a : args == null ? new Object[0] : args) {
                        sb.append(' ').append(a);
                    }
                    list.add(sb.toString());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });

        String await(String prefix) throws InterruptedException {
            // 300 rounds of 10 ms bound the wait near 3 s. The first logged event that starts with
            // the prefix wins, including events logged before this call.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String e : list) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no " + prefix + " in " + list);
        }
    }

    @Test
    public void videoWithCapturerRenderersPublishSubscribeAndSnapshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Events teacher = new Events();
        Events student = new Events();
        NRtcEx a = (NRtcEx) NRtc.create(app, "mediatestkey", false, teacher.callback);
        NRtcEx b = (NRtcEx) NRtc.create(app, "mediatestkey", false, student.callback);
        try (MediaServers servers = MediaServers.start()) {
            assertEquals(0, a.enableVideo());
            assertEquals(0, a.setupVideoCapturer(VideoCapturerFactory.createCameraCapturer(false)));
            assertEquals(0, a.setupLocalVideoRenderer(new SurfaceViewRenderer(app), 0, false));
            assertEquals(0, a.startVideoPreview());
            teacher.await("onVideoCapturerStarted true");
            teacher.await("onFirstVideoFrameRendered 0");
            // Splitting on spaces puts the width at size[2] and the height at size[3]; the local
            // snapshot taken later must match them.
            String[] size = teacher.await("onVideoFrameResolutionChanged 0 ").split(" ");

            assertEquals(0, a.joinChannel(null, "video-1", 1));
            teacher.await("onJoinedChannel");
            assertEquals(0, b.joinChannel(null, "video-1", 2));
            teacher.await("onUserJoined 2");
            assertEquals(0, b.enableVideo());
            PushCapturer camera = new PushCapturer();
            assertEquals(0, b.setupVideoCapturer(camera));
            assertEquals(0, b.startVideoPreview());
            assertEquals(0, b.publishVideo());
            student.await("onPublishVideoResult");
            assertEquals(0, a.subscribeVideo(2));
            // 200 is the result expected for a uid that is present, while the absent uid 77 below
            // gets 405.
            teacher.await("onSubscribeVideoResult 2 200");
            CountingRender remote = new CountingRender();
            assertEquals(0, a.setupRemoteVideoRenderer(remote, 2, 0, false));
            camera.push(1);
            teacher.await("onFirstVideoFrameAvailable 2");
            teacher.await("onFirstVideoFrameRendered 2");
            // the picture sent is the picture drawn
            assertEquals("220/30", remote.luma);
            assertEquals(0, a.takeSnapshot(2));
            String remoteShot = teacher.await("onTakeSnapshotResult 2 true ");
            // The file path follows the fixed prefix, and the decoded snapshot must be 320 wide,
            // the width of the pushed picture.
            byte[] shot = Files.readAllBytes(Paths.get(remoteShot.substring("onTakeSnapshotResult 2 true ".length())));
            assertEquals(320, BitmapFactory.decodeByteArray(shot, 0, shot.length).getWidth());

            // a stalled renderer overflows the queue: the sender is asked for a key frame and the pictures come again
            remote.stallMs = 500;
            camera.push(15);
            // 600 ms lets the stalled frame finish. Single frames are then pushed every 20 ms, up
            // to 50 of them, until a new frame is drawn.
            Thread.sleep(600);
            int before = remote.frames.get();
            for (int i = 0; i < 50 && remote.frames.get() == before; i++) {
                camera.push(1);
                Thread.sleep(20);
            }
            assertTrue(remote.frames.get() > before);
            // muted, the peer's video no longer comes; its mute and video-off reach the other member
            assertEquals(0, a.muteRemoteVideoStream(2, true));
            before = remote.frames.get();
            camera.push(5);
            Thread.sleep(300);
            // No frame was drawn during the 300 ms while muted.
            assertEquals(before, remote.frames.get());
            assertEquals(0, b.muteLocalVideoStream(true));
            teacher.await("onUserMuteVideo 2 true");
            // an absent uid
            assertEquals(405, a.subscribeVideo(77));
            teacher.await("onSubscribeVideoResult 77 405");
            // Setting a renderer for a uid that is not there returns -1.
            assertEquals(-1, a.setupRemoteVideoRenderer(new CountingRender(), 77, 0, false));

            // Uid 1 is the local member, and its snapshot must match the resolution reported at
            // preview.
            assertEquals(0, a.takeSnapshot(1));
            String result = teacher.await("onTakeSnapshotResult 1 ");
            assertTrue(result, result.startsWith("onTakeSnapshotResult 1 true "));
            byte[] file = Files.readAllBytes(Paths.get(result.substring("onTakeSnapshotResult 1 true ".length())));
            Bitmap jpeg = BitmapFactory.decodeByteArray(file, 0, file.length);
            assertNotNull(jpeg);
            assertEquals(Integer.parseInt(size[2]), jpeg.getWidth());
            assertEquals(Integer.parseInt(size[3]), jpeg.getHeight());
            assertEquals(0, a.unsubscribeVideo(2));
            teacher.await("onUnsubscribeVideoResult 2");
            assertEquals(0, b.unpublishVideo());
            student.await("onUnpublishVideoResult");
            assertEquals(0, b.disableVideo());
            teacher.await("onUserEnableVideo 2 false");

            assertEquals(0, a.stopVideoPreview());
            teacher.await("onVideoCapturerStopped");

            // the application's own source: its frames take the camera's way to the local renderer
            PushCapturer own = new PushCapturer();
            assertEquals(0, a.setupVideoCapturer(own));
            assertEquals(0, a.startVideoPreview());
            own.push(1);
            // The resolution event now reports PushCapturer's 320 by 240.
            teacher.await("onVideoFrameResolutionChanged 0 320 240");
        } finally {
            a.dispose();
            b.dispose();
        }
    }

    @Test
    public void receivedFramesComeOutAtTargetRate() throws Exception {
        // Receiver 7 on payload type 96 is capped at 10 frames per second.
        ReceiverManager receivers = new ReceiverManager(RuntimeEnvironment.getApplication(), new ReceiverConfig());
        receivers.addReceiver(7, 96);
        receivers.setReceiverFrameRate(7, 10);
        CountingRender render = new CountingRender();
        assertTrue(receivers.setRenderer(7, render, true, 0));
        // 61 frames 33 ms apart on the host's clock
        for (int i = 0; i <= 60; i++) {
            // Only frame 1 is a key frame, so frame 0 arrives before any key frame.
            receivers.pushFrame(7, 96, packet(i == 1, 320, 240, i), 13 + 320 * 240, false);
            // Waits up to 1 s for frame i to be decoded or dropped, so each frame is handled at
            // the clock time it was pushed with.
            for (int t = 0; t < 200 && receivers.getStats(7).decodedFrames + receivers.getStats(7).droppedFrames <= i; t++) {
                Thread.sleep(5);
            }
            // Moves the host's clock 33 ms per frame, which is about 30 fps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(33));
        }
        ReceiverStats stats = receivers.getStats(7);
        receivers.releaseAll();
        // All 61 pushes count as received, including the refused first frame.
        assertEquals(61, stats.receivedFrames);
        assertEquals(320, render.width);
        // 60 frames over 2 s at 30 fps, passed on at about 10 fps; the frame before the first key frame is refused
        assertTrue(stats.toString(), stats.decodedFrames >= 17 && stats.decodedFrames <= 27);
        // The decoded and rendered counts must match, so every decoded frame reached the renderer.
        assertEquals(stats.decodedFrames, render.frames.get());
    }

    /**
     * Builds a listed H.264 codec at 640 by 480 that offers only the given color format.
     */
    private static MediaCodecInfo codec(String name, boolean encoder, int color) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 480);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setColorFormats(new int[]{color}).build())
                .build();
    }

    @Test
    public void hardwareH264FollowsTheCodecListAndSwitches() {
        // decoder and encoder of a listed vendor
        ShadowBuild.setManufacturer("vendor");
        ShadowMediaCodecList.addCodec(codec("OMX.google.h264.decoder", false,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        ShadowMediaCodecList.addCodec(codec("OMX.qcom.video.decoder.avc", false,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        ShadowMediaCodecList.addCodec(codec("OMX.qcom.video.encoder.avc", true,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
        // With these codecs listed, both helpers report H.264 as available.
        assertTrue(VideoHardwareDecoderHelper.isH264Enabled());
        assertTrue(VideoHardwareEncoderHelper.isH264Enabled());
        VideoHardwareDecoderHelper.disableHwDecoding();
        VideoHardwareEncoderHelper.disableH264Encoding();
        // After disabling, both helpers answer false even though the codecs are still listed, so
        // the switches take precedence over the list.
        assertFalse(VideoHardwareDecoderHelper.isH264Enabled());
        assertFalse(VideoHardwareEncoderHelper.isH264Enabled());
        VideoHardwareDecoderHelper.enableHwDecoding();
        VideoHardwareEncoderHelper.enableH264Encoding();
        assertTrue(VideoHardwareDecoderHelper.isH264Enabled());
    }
}
