package com.netease.nrtc.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import org.robolectric.RuntimeEnvironment;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.voice.effect.AudioEffectLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Voice engine jobs through VoiceEngineImpl and AudioEffectLoader, the classes the engine drives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LenientMediaExtractor.class)
public class MediaVoiceTest {

    static {
        System.loadLibrary("nrtc_engine");
    }

    private final List<String> events = new CopyOnWriteArrayList<>();
    private VoiceEngineImpl voice;
    private AudioEffectLoader loader;
    private Context context;

    private final AudioEffectListener listener = new AudioEffectListener() {
        public void onReportSpeaker(int count, long[] ids, int[] levels, int total) { }
        public void onAudioDeviceEvent(int event, String desc) { events.add("device " + event); }
        public void onAudioMixingProgress(AudioMixing m) { events.add("progress " + m.getTotal()); }
        public void onAudioMixingEvent(int event) { events.add("mixing " + event); }
        public void onAudioEffectPlayEvent(int id, int event) { events.add("played " + id + " " + event); }
        public boolean onAudioFrameFilter(AudioFrame frame) { return true; }
        public void onAudioEffectPreloadResult(int id, int status) { events.add("preload " + id + " " + status); }
    };

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        voice = new VoiceEngineImpl(context, null, listener, context.getCacheDir().getPath());
        assertTrue(voice.startEngine());
        loader = AudioEffectLoader.create(listener);
        assertEquals(0, voice.setEffectLoader(loader));
    }

    @After
    public void tearDown() {
        loader.release();
        voice.dispose();
    }

    /** A short 16 kHz mono AAC file the extractor knows. */
    private String audioFile(String name, long durationUs) throws IOException {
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
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void effectPreloadsAndPlays() throws Exception {
        loader.preloadEffect(1, audioFile("ding.aac", 300_000));
        await("preload 1 3201");
        assertTrue(voice.startAudioEffect(1));
        assertTrue(voice.isAudioEffectPlaying(1));
        await("played 1 0");

        loader.preloadEffect(2, audioFile("long.aac", 11_000_000));
        await("preload 2 3203");
        loader.preloadEffect(3, "");
        await("preload 3 3204");
        for (int id = 4; id <= 6; id++) {
            loader.preloadEffect(id, audioFile("e" + id + ".aac", 100_000));
            await("preload " + id + " 3201");
        }
        // four effects held: a fifth is refused
        loader.preloadEffect(7, audioFile("e7.aac", 100_000));
        await("preload 7 3202");
    }

    @Test
    public void mixingReportsProgressAndFinishes() throws Exception {
        String path = audioFile("song.aac", 500_000);
        assertEquals(-1, voice.setMixingProgress(100));
        assertEquals(0, voice.startMixing(path, false, false, 1, 1f));
        await("progress 500");
        await("mixing 3104");
        assertEquals(-1, voice.startMixing(new File(context.getCacheDir(), "none.aac").getPath(), false, false, 1, 1f));
    }
}
