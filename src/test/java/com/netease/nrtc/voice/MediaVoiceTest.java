/*
 * Robolectric tests that drive the native voice engine through NRtc, VoiceEngineImpl and
 * VoiceConfig. Callbacks are recorded as strings in copy-on-write lists written from engine
 * threads and polled by await and awaitRtc, which sleep in 10 ms steps for about three seconds.
 * Helpers fake the inputs: audioFile registers an AAC track with the shadow extractor, microphone
 * installs a paced AudioRecord source, and toneHeard pushes a tone and reads back speaker levels.
 * tearDown disposes every engine a test created and resets the shared AudioRecord source and
 * CallStatsKeys.appContext so tests do not affect each other.
 */
package com.netease.nrtc.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.voice.codecinst.AudioCodecInst;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.nrtc.MediaServers;

/** Voice jobs through NRtc (mute, speaker, effects, mixing), VoiceEngineImpl (capture and send) and VoiceConfig (codec). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LenientMediaExtractor.class)
public class MediaVoiceTest {

    static {
        // Loaded once when the class initializes, before any test reaches the native engine code.
        System.loadLibrary("nrtc_engine");
    }

    /**
     * Listener events as "speaker total" or "device event"; copy-on-write because engine threads
     * add while the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VoiceEngineImpl voice;
    private Context context;

    /**
     * Only speaker reports and device events are recorded; onAudioFrameFilter returns true so
     * every frame passes.
     */
    private final AudioEffectListener listener = new AudioEffectListener() {
        public void onReportSpeaker(int count, long[] ids, int[] levels, int total) { events.add("speaker " + total); }
        public void onAudioDeviceEvent(int event, String desc) { events.add("device " + event); }
        public void onAudioMixingProgress(AudioMixing m) { }
        public void onAudioMixingEvent(int event) { }
        public void onAudioEffectPlayEvent(int id, int event) { }
        public boolean onAudioFrameFilter(AudioFrame frame) { return true; }
        public void onAudioEffectPreloadResult(int id, int status) { }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private NRtcEx nrtc;
    private MediaServers servers;
    private NRtcEx peer;

    @After
    public void tearDown() {
        // Each field stays null unless the test set it, so only what was created gets disposed.
        if (nrtc != null) {
            nrtc.dispose();
        }
        if (servers != null) {
            servers.close();
        }
        if (peer != null) {
            peer.dispose();
        }
        if (voice != null) {
            voice.dispose();
        }
        // Both are static state and would otherwise carry into the next test.
        ShadowAudioRecord.clearSource();
        CallStatsKeys.appContext = null;
    }

    /** What reached the transport: frame count and the first byte of the last frame. */
    private final AtomicInteger sent = new AtomicInteger();
    /**
     * Volatile because onSendAudioFrame writes it on an engine thread while the test polls it; -1
     * means no frame has arrived yet.
     */
    private volatile int lastByte = -1;
    private final AudioFrameHandler frames = new AudioFrameHandler() {
        public int onSendAudioFrame(long time, WrappedNativeAudioFrame frame) {
            // The first data byte tells the source apart: 1 for microphone frames, 0 while muted,
            // 3 for the pushed frame.
            lastByte = frame.getData().get(0);
            sent.incrementAndGet();
            return 0;
        }

        public WrappedNativeAudioFrame onGetAudioFrame(long uid, int index) {
            // No frame is supplied for playout; these tests watch only the send side.
            return null;
        }
    };

    /** A short 16 kHz mono AAC file the extractor knows. */
    private String audioFile(String name, long durationUs) throws IOException {
        // The file only has to exist; the track data comes from the registration below, keyed by
        // this path.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format,
                new byte[(int) (16000 * 2 * durationUs / 1000000)]);
        return file.getPath();
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 300 times 10 ms, about 3 s, then fails with every event seen.
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /** Records every NRtcCallback event as "name arg1 arg2 ...". */
    private final List<String> rtcEvents = new CopyOnWriteArrayList<>();

    private NRtcEx createNRtc() throws Exception {
        // Kept in nrtc so tearDown disposes it.
        return nrtc = create(rtcEvents);
    }

    private NRtcEx create(List<String> events) throws Exception {
        return (NRtcEx) NRtc.create(context, "mediatestkey", (NRtcCallback) Proxy.newProxyInstance(
                NRtcCallback.class.getClassLoader(), new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (Object a : args == null ? new Object[0] : args) {
                        // Arrays are expanded, so events read like "onAudioDeviceChanged 1 [0, 1,
                        // 2] true".
                        sb.append(' ').append(a instanceof long[] ? Arrays.toString((long[]) a)
                                : a instanceof int[] ? Arrays.toString((int[]) a) : a);
                    }
                    events.add(sb.toString());
                    // Methods returning boolean get true, which makes onAudioFrameFilter accept
                    // frames; every other method gets null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
    }

    private void awaitRtc(String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // Callbacks posted to the main looper run only when it is idled, so each round drains
            // it before scanning.
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : rtcEvents) {
                // A prefix match also counts events recorded before the wait began; tests clear
                // rtcEvents where that matters.
                if (e.startsWith(prefix)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + rtcEvents);
    }

    /** The audio controls through NRtc: the queries answer what was set; a headset route turns the speaker off. */
    @Test
    public void audioControlsAnswerWhatWasSet() throws Exception {
        NRtcEx rtc = createNRtc();
        assertEquals(0, rtc.setMicrophoneMute(true));
        assertTrue(rtc.isMicrophoneMute());
        assertEquals(0, rtc.setMicrophoneMute(false));
        assertFalse(rtc.isMicrophoneMute());
        assertEquals(0, rtc.setSpeaker(true));
        assertTrue(rtc.speakerEnabled());
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The wired headset is marked on in AudioManager first, so selecting it takes and the
        // speaker turns off.
        am.setWiredHeadsetOn(true);
        rtc.selectAudioDevice(NRtcConstants.AudioDevice.WIRED_HEADSET);
        assertFalse(rtc.speakerEnabled());
        awaitRtc("onAudioDeviceChanged 1 [0, 1, 2] true");
        // no Bluetooth headset connected: not offered, and the route stays
        rtcEvents.clear();
        rtc.selectAudioDevice(NRtcConstants.AudioDevice.BLUETOOTH_HEADSET);
        assertFalse(am.isBluetoothScoOn());
        awaitRtc("onAudioDeviceChanged 1 [0, 1, 2] true");
        // Registering a Bluetooth SCO output makes the headset available: the device list gains 3
        // and selection turns SCO on.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        rtc.selectAudioDevice(NRtcConstants.AudioDevice.BLUETOOTH_HEADSET);
        assertTrue(am.isBluetoothScoOn());
        awaitRtc("onAudioDeviceChanged 3 [0, 1, 2, 3] true");
        // Captured-audio playback only has to answer 0 to start, volume and stop here.
        assertEquals(0, rtc.startPlayCapturedAudio());
        assertEquals(0, rtc.setPlayCapturedAudioVolume(0.5f));
        assertEquals(0, rtc.stopPlayCapturedAudio());
    }

    @Test
    public void effectPreloadsAndPlays() throws Exception {
        NRtc rtc = createNRtc();
        // A 300 ms effect; preload results come through onAudioEffectPreload with the id and a
        // code.
        rtc.preloadAudioEffect(1, audioFile("ding.aac", 300_000));
        awaitRtc("onAudioEffectPreload 1 3201");
        long start = System.currentTimeMillis();
        assertEquals(0, rtc.playAudioEffect(1, 3, false, 1f));
        awaitRtc("onAudioEffectPlayEvent 1 0");
        // three loops of 300 ms
        long took = System.currentTimeMillis() - start;
        // Three 300 ms loops last 900 ms; 850 leaves 50 ms of slack for timing.
        assertTrue(took + " ms", took >= 850);
        assertEquals(0, rtc.playAudioEffect(1, 1, false, 1f));
        assertEquals(0, rtc.stopPlayAudioEffect(1));
        // Id 9 was never preloaded, so playing it returns -1.
        assertEquals(-1, rtc.playAudioEffect(9, 1, false, 1f));

        rtc.preloadAudioEffect(2, audioFile("long.aac", 11_000_000));
        // An 11 s file gets 3203 rather than the 3201 the short files get.
        awaitRtc("onAudioEffectPreload 2 3203");
        rtc.preloadAudioEffect(3, "");
        awaitRtc("onAudioEffectPreload 3 3204");
        // Ids 4 to 6 join id 1 as preloaded with 3201, while ids 2 and 3 got other codes.
        for (int id = 4; id <= 6; id++) {
            rtc.preloadAudioEffect(id, audioFile("e" + id + ".aac", 100_000));
            awaitRtc("onAudioEffectPreload " + id + " 3201");
        }
        // four effects held: a fifth is refused
        rtc.preloadAudioEffect(7, audioFile("e7.aac", 100_000));
        awaitRtc("onAudioEffectPreload 7 3202");
    }

    @Test
    public void mixingReportsProgressAndFinishes() throws Exception {
        NRtcEx rtc = createNRtc();
        String path = audioFile("song.aac", 500_000);
        // Nothing is mixing yet, so pause returns -1.
        assertEquals(-1, rtc.pauseAudioMixing());
        assertEquals(0, rtc.startAudioMixing(path, false, false, 1, 1f));
        assertEquals(0, rtc.pauseAudioMixing());
        assertEquals(0, rtc.resumeAudioMixing());
        assertEquals(0, rtc.setAudioMixingSendVolume(0.5f));
        assertEquals(0, rtc.seekAudioMixing(100));
        awaitRtc("onAudioMixingProgressUpdated");
        // The progress event carries a position and the total, 500 for the 500_000 us file.
        assertTrue(rtcEvents.toString(), rtcEvents.stream().anyMatch(e -> e.matches("onAudioMixingProgressUpdated \\d+ 500")));
        // The one-cycle run ends with device event 3104, the same event awaited for the two-cycle
        // run below.
        awaitRtc("onDeviceEvent 3104");
        // two cycles of 500 ms end after about a second
        rtcEvents.clear();
        long start = System.currentTimeMillis();
        assertEquals(0, rtc.startAudioMixing(path, false, false, 2, 1f));
        awaitRtc("onDeviceEvent 3104");
        long took = System.currentTimeMillis() - start;
        // Two 500 ms cycles take 1000 ms; 900 allows 100 ms of slack.
        assertTrue(took + " ms", took >= 900);
        assertEquals(0, rtc.startAudioMixing(path, false, false, 1, 1f));
        assertEquals(0, rtc.stopAudioMixing());
        // The second stop finds nothing mixing and returns -1.
        assertEquals(-1, rtc.stopAudioMixing());
        // No file or extractor track exists for none.aac, so mixing fails at once with -1.
        assertEquals(-1, rtc.startAudioMixing(new File(context.getCacheDir(), "none.aac").getPath(), false, false, 1, 1f));
    }

    /** A microphone that gives 10 ms of bytes valued 1 per read. */
    private static void microphone() {
        // Sleeping 10 ms per read paces capture near real time; an interrupt ends the read with 0
        // bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Bytes of 1 let tests tell microphone audio apart from the 0 sent while muted.
                Arrays.fill(data, offset, offset + size, (byte) 1);
                return size;
            }
        });
    }

    /** While the callback is attached, captured frames pass its audio frame filter. */
    @Test
    public void capturedFramesReachTheCallbacksFilter() throws Exception {
        microphone();
        servers = MediaServers.start();
        // Joining needs the stub media servers; the proxy's true return lets the filter callback
        // be seen.
        assertEquals(0, createNRtc().joinChannel(null, "voice-1", 101));
        awaitRtc("onAudioFrameFilter");
    }

    @Test
    public void capturedAudioIsSentSilencedWhileMutedAndPushedWhenExternal() throws Exception {
        microphone();
        // The engine is built directly, so frames go to the frames handler and events to listener
        // without NRtc.
        voice = new VoiceEngineImpl(context, frames, listener, context.getCacheDir().getPath());
        assertTrue(voice.startEngine());
        assertTrue(voice.startSender(0, VoiceConfig.createCodec(4, 20, 32000, false, false, true, false)));
        await("device 1");
        assertTrue(voice.isCapturing());
        // Polls for about 3 s until a frame of microphone bytes reaches the transport.
        for (int i = 0; i < 300 && lastByte != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, lastByte);
        await("speaker 257");
        // a wired headset microphone is another capture device: the recorder restarts
        voice.switchInputDevice(0, 1);
        // Restarting the recorder reports device 1 a second time and device 4 once.
        assertEquals(2, events.stream().filter("device 1"::equals).count());
        assertTrue(events.contains("device 4"));
        // Frames keep flowing while muted, but their first byte turns 0.
        voice.setMicrophoneMute(true);
        for (int i = 0; i < 300 && lastByte != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, lastByte);
        // Stopping the session reports device 4 again and ends capture.
        assertTrue(voice.stopSession());
        assertEquals(2, events.stream().filter("device 4"::equals).count());
        assertFalse(voice.isCapturing());

        voice.setMicrophoneMute(false);
        assertTrue(voice.setExternalAudioSource(true));
        // The sender stopped with the session, so a push is refused with -501 until startSender
        // runs again.
        assertEquals(-501, voice.pushCapturedFrame(new byte[320], 0, 320, 16000, 1, false));
        assertTrue(voice.startSender(0, VoiceConfig.createCodec(4, 20, 32000, false, false, true, false)));
        int before = sent.get();
        byte[] pcm = new byte[640];
        Arrays.fill(pcm, (byte) 3);
        // 640 bytes are 320 16-bit samples at 16 kHz mono, 20 ms, and this push leads to exactly
        // one onSendAudioFrame before it returns.
        assertEquals(0, voice.pushCapturedFrame(pcm, 0, 640, 16000, 1, false));
        assertEquals(before + 1, sent.get());
        // The next push is 4000 bytes, 2000 samples or 125 ms at 16 kHz, which is over the 100 ms
        // limit.
        assertEquals(3, lastByte);
        // more than 100 ms in one frame is refused
        assertEquals(-600, voice.pushCapturedFrame(new byte[4000], 0, 4000, 16000, 1, false));
    }

    /** Pushes a 440 Hz tone (peak 8000) from uid 1 for 1 s; the loudest level of uid 1 in the other member's speaker reports. */
    private int toneHeard(NRtcEx sender, List<String> heard) throws InterruptedException {
        // Waiting and idling flushes reports from earlier audio before heard is cleared, so only
        // this tone's reports count.
        Thread.sleep(250);
        shadowOf(Looper.getMainLooper()).idle();
        heard.clear();
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            // 440 Hz sampled at 16 kHz with peak 8000, stored low byte first; 320 samples make one
            // 20 ms frame.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        for (int i = 0; i < 50; i++) {
            // 50 pushes 20 ms apart feed about one second of audio.
            sender.pushExternalAudioData(pcm, 320, 16000, 1, 2, false);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        int level = 0;
        for (String e : heard) {
            if (e.startsWith("onReportSpeaker 1 [1] [")) {
                // Splitting "onReportSpeaker 1 [1] [7900] 7900" on brackets leaves the level at
                // index 3; only reports that name just uid 1 are read.
                level = Math.max(level, Integer.parseInt(e.split("[\\[\\]]")[3]));
            }
        }
        // Stays 0 when no report for uid 1 arrived, as happens while muted.
        return level;
    }

    /** One member's tone reaches the other's playout and speaker report until either side mutes it. */
    @Test
    public void audioReachesTheOtherMemberUntilMuted() throws Exception {
        NRtcEx a = createNRtc();
        List<String> heard = new CopyOnWriteArrayList<>();
        // The peer records into its own list, so the speaker reports it hears stay apart from
        // rtcEvents.
        peer = create(heard);
        servers = MediaServers.start();
        // The external source lets toneHeard push the tone instead of a microphone.
        assertEquals(0, a.setExternalAudioSource(true));
        assertEquals(0, a.joinChannel(null, "voice-1", 1));
        awaitRtc("onJoinedChannel");
        assertEquals(0, peer.joinChannel(null, "voice-1", 2));
        awaitRtc("onUserJoined 2");
        // A level above 7000 of the 8000 peak counts as heard.
        assertTrue(toneHeard(a, heard) > 7000);
        assertEquals(0, peer.muteRemoteAudioStream(1, true));
        assertEquals(0, toneHeard(a, heard));
        assertEquals(0, peer.muteRemoteAudioStream(1, false));
        assertTrue(toneHeard(a, heard) > 7000);
        assertEquals(0, a.muteLocalAudioStream(true));
        // onUserMuteAudio reaches the peer's list only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.contains("onUserMuteAudio 1 true"));
        assertEquals(0, toneHeard(a, heard));
    }

    @Test
    public void codecFollowsDeviceLevel() {
        // VoiceConfig is handed the app context through this static field, which tearDown sets
        // back to null.
        CallStatsKeys.appContext = context;
        ShadowActivityManager am = shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // A low-RAM device gets index 5432 and, with frame length 0, codec type 5 with 480-sample
        // frames.
        am.setIsLowRamDevice(true);
        assertEquals(5432, VoiceConfig.getVoiceCodecIndex(false));
        AudioCodecInst low = VoiceConfig.createCodec(VoiceConfig.getVoiceCodecIndex(false), 0, 24000, false, false, true, false);
        assertEquals(5, low.codecType);
        assertEquals(480, low.frameSize);
        assertEquals(0, low.codecIndex);
        assertEquals(24000, low.bitrate);

        am.setIsLowRamDevice(false);
        // Not low-RAM with memory class 64: a stereo request gives codec type 4 at 48 kHz with 960
        // samples, which is 20 ms.
        am.setMemoryClass(64);
        AudioCodecInst mid = VoiceConfig.createCodec(VoiceConfig.getVoiceCodecIndex(true), 20, 32000, true, true, true, true);
        assertEquals(4, mid.codecType);
        assertEquals(48000, mid.sampleRate);
        assertEquals(960, mid.frameSize);
        assertEquals(2, mid.encodeChannels);
        assertEquals(3, mid.codecIndex);

        am.setMemoryClass(256);
        assertEquals(5, VoiceConfig.createCodec(4532, 0, 20000, false, false, false, false).codecIndex);
    }

    @Test
    public void g711StaysNarrowbandAtAGivenFrameLength() {
        CallStatsKeys.appContext = context;
        // A 20 ms frame at 8 kHz is 160 samples, even though 64000 bitrate is asked for.
        AudioCodecInst g711 = VoiceConfig.createCodec(2, 20, 64000, false, false, false, false);
        assertEquals(8000, g711.sampleRate);
        assertEquals(160, g711.frameSize);
    }

}
