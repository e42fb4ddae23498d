/*
 * Runs two engines in one channel against local media and report servers. It checks the periodic
 * session statistics and what is uploaded when the local member leaves. The callback proxy records
 * every callback name in events and every onSessionStats argument in stats. await drains the main
 * looper until a condition holds. Both lists are copy-on-write because the engines call back on
 * other threads while the test reads them. The microphone source set in setUp plays a fixed tone
 * so the energy figures are known, and tearDown disposes both engines before closing the servers.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.MediaVideoTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.media.ReportServer;
import stubs.nrtc.MediaServers;

@RunWith(RobolectricTestRunner.class)
public class StatsSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServers media;
    private ReportServer reports;
    private NRtc nrtc;
    private NRtcEx peer;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<SessionStats> stats = new CopyOnWriteArrayList<>();

    /**
     * Returns TRUE for methods declared boolean, because returning null there could not be unboxed
     * into the primitive return type.
     */
    private final NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
            new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                if (method.getName().equals("onSessionStats")) {
                    stats.add((SessionStats) args[0]);
                }
                events.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    /** The peer's callback, which records nothing. */
    private final NRtcCallback quiet = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
            new Class[]{NRtcCallback.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);

    @Before
    public void setUp() throws Exception {
        media = MediaServers.start();
        reports = ReportServer.start();
        // a microphone that hears a tone with peak 1234
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Fills the buffer with little-endian 16-bit samples, low byte first, repeating the
            // four-sample tone. Returning size reports the whole request as read.
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                short[] tone = {0, 1234, 0, -1234};
                for (int i = 0; i < size / 2; i++) {
                    data[offset + 2 * i] = (byte) tone[i % 4];
                    data[offset + 2 * i + 1] = (byte) (tone[i % 4] >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (nrtc != null) nrtc.dispose();
        if (peer != null) peer.dispose();
        media.close();
        reports.close();
        ShadowAudioRecord.clearSource();
    }

    /** Idles the main looper over real time until cond holds (at most 5 s). */
    private void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // The final assert turns a timeout into a test failure instead of a quiet return.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * Counts only samples in RUNNING state, so samples in other states do not shift the counts and
     * indices the test works out.
     */
    private int running() {
        int count = 0;
        for (SessionStats s : stats) {
            if (s.sessionState == SessionStats.State.RUNNING) count++;
        }
        return count;
    }

    @Test
    public void sessionReportsStatsEveryTwoSecondsAndUploadsThemOnLeave() throws Exception {
        nrtc = NRtc.create(app, "testappkey", callback);
        assertEquals(0, nrtc.joinChannel(null, "stats-1", 1001));
        await(() -> events.contains("onJoinedChannel"));
        peer = (NRtcEx) NRtc.create(app, "testappkey", quiet);
        assertEquals(0, peer.setExternalAudioSource(true));
        assertEquals(0, peer.joinChannel(null, "stats-1", 1002));
        await(() -> events.contains("onUserJoined"));

        // Two seconds of looper time let the periodic report fire. n then records how many running
        // samples existed before the peer speaks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> running() >= 1);
        int n = running();
        // sampled while it speaks, the peer sends 100 frames of 640 bytes
        for (int i = 0; i < 100; i++) {
            byte[] pcm = new byte[640];
            // Only byte 1 is nonzero, so each frame carries some signal rather than silence.
            pcm[1] = 20;
            // 320 samples at 16 kHz mono with 2 bytes each make 640 bytes, which is 20 ms of audio
            // per push.
            assertEquals(0, peer.pushExternalAudioData(pcm, 320, 16000, 1, 2, false));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> running() == n + 1);
        // The gap in sessionDuration between the last two samples must be over 1 s and at most 2
        // s, which is one report period.
        long step = stats.get(stats.size() - 1).sessionDuration - stats.get(stats.size() - 2).sessionDuration;
        assertTrue(step > 1000 && step <= 2000);
        // 100 frames of 640 bytes make 64000 bytes, all of them counted as received by this
        // sample.
        assertEquals(64000, stats.get(stats.size() - 1).rxBytes);

        assertEquals(0, nrtc.leaveChannel());
        await(() -> events.contains("onLeftChannel"));
        ReportServer.Upload upload = reports.await("statistics", 5000);
        assertNotNull(upload);
        JSONObject json = upload.json;
        // There is one entry per running sample: the n taken before the peer's audio plus the one
        // after it. That is why every series in the upload has n + 1 values.
        assertEquals(n + 1, json.getInt("samples"));
        assertEquals(n + 1, json.getJSONObject("tx").getJSONArray("rtt").length());
        // Index n is the last sample, and a round trip time must have been measured there.
        assertTrue(json.toString(), json.getJSONObject("tx").getJSONArray("rtt").getInt(n) > 0);
        assertEquals(n + 1, json.getJSONObject("tx").getJSONArray("v_lost").length());
        // Entry 1 of the rx audio list must already name the peer, uid 1002, with no freezes.
        JSONObject audio = json.getJSONObject("rx").getJSONArray("audio").getJSONObject(1);
        assertEquals(1002, audio.getJSONArray("uid").getLong(0));
        assertEquals(0, audio.getJSONArray("a_freeze").getInt(0));
        // Both maxima equal the tone's peak, so the captured and the sent audio are measured on
        // the same samples.
        assertEquals(1234, json.getJSONObject("audio_dev").getInt("max_cap_energy"));
        assertEquals(1234, json.getJSONObject("audio_dev").getInt("max_sent_energy"));
        assertTrue(json.getJSONObject("memory").getLong("java_heap") > 0);
        // the sample after the peer's frames counts them all as played, whatever the speaker reports did meanwhile
        JSONObject after = json.getJSONObject("rx").getJSONArray("audio").getJSONObject(n);
        assertEquals(after.toString(), 100, after.getJSONArray("a_normal").getInt(0));
        ReportServer.Upload quality = reports.await("quality", 5000);
        assertNotNull(quality);
        assertEquals(1001, quality.json.getJSONObject("quality").getLong("uid"));
        JSONObject rx = quality.json.getJSONObject("quality").getJSONArray("rx").getJSONObject(0);
        // The quality report agrees with the sample: 64000 bytes in 100 packets, one packet per
        // pushed frame.
        assertEquals(64000, rx.getLong("rx_bytes"));
        assertEquals(100, rx.getLong("a_rx_packets"));
        // the microphone's 960-byte frames went out, and the audio waited a little on its way
        JSONObject tx = quality.json.getJSONObject("quality").getJSONObject("tx");
        assertEquals(960 * tx.getLong("a_tx_packets"), tx.getLong("tx_bytes"));
        assertTrue(tx.toString(), tx.getLong("a_tx_packets") > 0 && tx.getLong("rtt") > 0);
        assertTrue(stats.get(stats.size() - 1).txBytes > 0);
    }

    @Test
    public void memberWhoOnlySendsVideoHasItsVideoFiguresInEachSample() throws Exception {
        // The peer publishes only video, with an external audio source that is never fed, and the
        // local member subscribes to it.
        nrtc = NRtc.create(app, "testappkey", callback);
        peer = (NRtcEx) NRtc.create(app, "testappkey", quiet);
        MediaVideoTest.PushCapturer camera = new MediaVideoTest.PushCapturer();
        assertEquals(0, peer.setExternalAudioSource(true));
        assertEquals(0, nrtc.joinChannel(null, "stats-2", 1001));
        assertEquals(0, peer.joinChannel(null, "stats-2", 1002));
        await(() -> events.contains("onUserJoined"));
        assertEquals(0, peer.enableVideo());
        assertEquals(0, peer.setupVideoCapturer(camera));
        assertEquals(0, peer.startVideoPreview());
        assertEquals(0, peer.publishVideo());
        assertEquals(0, ((NRtcEx) nrtc).subscribeVideo(1002));
        await(() -> events.contains("onSubscribeVideoResult"));
        // Ten frames are pushed 20 ms apart. The first sample's video entry must count all ten as
        // received from 1002.
        for (int i = 0; i < 10; i++) {
            camera.push(1);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> running() >= 1);
        assertEquals(0, nrtc.leaveChannel());
        // Leaving triggers the statistics upload, and entry 0 of rx.video belongs to the first
        // sample.
        JSONObject video = reports.await("statistics", 5000).json.getJSONObject("rx").getJSONArray("video").getJSONObject(0);
        assertEquals(video.toString(), 1002, video.getJSONArray("uid").getLong(0));
        assertEquals(video.toString(), 10, video.getJSONArray("v_recv").getInt(0));
    }
}
