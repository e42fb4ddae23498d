/*
 * Checks local recordings: WAV and AAC audio recordings and an audio-video recording for uid 1001.
 * It pushes known PCM and camera frames through an engine and compares them with the files named
 * in the completion callbacks. The callback proxy logs each event as its name followed by its
 * arguments, and await(prefix) polls that log. await(prefix, suffix) clears the log, takes the
 * file path that follows the prefix and reads that file. A second test checks that a muxer
 * released before it started leaves no close-guard error.
 */
package com.netease.nrtc.rec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.os.Looper;

import com.netease.nrtc.muxer.MediaMuxerHelper;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.nrtc.MediaServers;

@RunWith(RobolectricTestRunner.class)
public class StatsRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServers media;
    private NRtcEx nrtc;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        media = MediaServers.start();
    }

    @After
    public void tearDown() {
        if (nrtc != null) nrtc.dispose();
        media.close();
    }

    /** Idles the main looper until an event starting with prefix came (at most 5 s); returns it. */
    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix)) return e;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    /** Pushes count 10 ms frames of 16 kHz mono PCM (a ramp from seed) and a camera frame every tenth; returns the PCM. */
    private byte[] push(IVideoCapturer.VideoCapturerObserver camera, int count, int seed) {
        // Each 10 ms frame at 16 kHz mono is 160 samples of 2 bytes, which is 320 bytes. The
        // samples ramp upward from seed, so a lost, doubled or reordered frame changes the bytes
        // being compared.
        ByteBuffer pcm = ByteBuffer.allocate(count * 320).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 160; j++) pcm.putShort((short) (seed + i * 160 + j));
            byte[] frame = Arrays.copyOfRange(pcm.array(), i * 320, i * 320 + 320);
            assertEquals(0, nrtc.pushExternalAudioData(frame, 160, 16000, 1, 2, true));
            // Frames 0, 10, 20 and so on also get one NV21 frame of 320 by 240 at 1.5 bytes per
            // pixel, so 50 audio frames bring 5 video frames.
            if (i % 10 == 0) camera.onByteBufferFrameCaptured(new byte[320 * 240 * 3 / 2], 320, 240, 0, ImageFormat.NV21, 320, 0, 0, false);
        }
        return pcm.array();
    }

    /** The payloads of a recording's stand-in frames with that tag, joined. */
    private static ByteArrayOutputStream frames(byte[] file, String tag, int[] count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Each record is a 4-byte ASCII tag, a little-endian 4-byte length and that many payload
        // bytes. Reading stops once fewer than 8 bytes remain for a header.
        while (in.remaining() >= 8) {
            byte[] t = new byte[4];
            in.get(t);
            byte[] data = new byte[in.getInt()];
            in.get(data);
            // Matching payloads are joined in file order and counted in count[0], which acts as an
            // out parameter.
            if (new String(t, StandardCharsets.US_ASCII).equals(tag)) {
                out.write(data, 0, data.length);
                count[0]++;
            }
        }
        return out;
    }

    private byte[] await(String prefix, String suffix) throws Exception {
        // Clearing first means that an event from an earlier recording cannot satisfy this wait.
        // The path must end with the expected suffix.
        events.clear();
        String path = await(prefix).substring(prefix.length());
        assertTrue(path, path.endsWith(suffix));
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void recordingsHoldTheFramesThatPassed() throws Exception {
        nrtc = (NRtcEx) NRtc.create(app, "testappkey", false, (NRtcCallbackEx) Proxy.newProxyInstance(
                NRtcCallbackEx.class.getClassLoader(), new Class[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (Object a : args == null ? new Object[0] : args) sb.append(' ').append(a);
                    events.add(sb.toString());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        assertEquals(0, nrtc.setExternalAudioSource(true));
        assertEquals(0, nrtc.joinChannel(null, "rec-1", 1001));
        await("onJoinedChannel");
        ExternalVideoCapturer capturer = new ExternalVideoCapturer() {
            public void startCapture(int width, int height, int fps) { }
            public void changeCaptureFormat(int width, int height, int fps) { }
            public void stopCapture() { }
            public void dispose() { }
        };
        assertEquals(0, nrtc.setupVideoCapturer(capturer));

        // The AV and audio recordings both cover the same 50 frames, so both files must hold
        // exactly the pushed PCM.
        assertEquals(0, nrtc.startAVRecording(1001));
        assertEquals(0, nrtc.startAudioRecording());
        byte[] pcm = push(capturer.getVideoCapturerObserver(), 50, 0);
        assertEquals(0, nrtc.stopAudioRecording());
        byte[] wav = await("onAudioRecordingCompletion ", ".wav");
        // A canonical WAV header keeps the sample rate at byte offset 24 and is 44 bytes long, so
        // everything after byte 44 must be the raw pushed samples.
        assertEquals(16000, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(24));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        assertEquals(0, nrtc.stopAVRecording(1001));
        byte[] mp4 = await("onAVRecordingCompletion 1001 ", ".mp4");
        int[] videoFrames = {0};
        // The pcm records, joined, must equal the pushed audio, and the vid records must number 5,
        // one for every tenth audio frame.
        assertArrayEquals(pcm, frames(mp4, "pcm ", new int[1]).toByteArray());
        frames(mp4, "vid ", videoFrames);
        assertEquals(5, videoFrames[0]);

        // With argument 1 the completion names an .aac file, and its pcm records must hold exactly
        // the 20 frames ramping from 9000.
        assertEquals(0, nrtc.startAudioRecording(1));
        byte[] more = push(capturer.getVideoCapturerObserver(), 20, 9000);
        assertEquals(0, nrtc.stopAudioRecording());
        assertArrayEquals(more, frames(await("onAudioRecordingCompletion ", ".aac"), "pcm ", new int[1]).toByteArray());
    }

    @Test
    public void muxerIsReleasedWhenRecordingEndsBeforeItStarted() {
        // The muxer is given an audio track but released before any sample is written. It must
        // still free everything, otherwise ShadowCloseGuard reports an error.
        MediaMuxerHelper muxer = new MediaMuxerHelper();
        assertTrue(muxer.init(new File(app.getCacheDir(), "cancelled.mp4").getPath(), 0));
        assertEquals(0, muxer.addAudioTrack(16000, 1, ByteBuffer.wrap(new byte[]{0x14, 0x08})));
        muxer.release();
        assertEquals("unreleased", 0, ShadowCloseGuard.getErrors().size());
    }
}
