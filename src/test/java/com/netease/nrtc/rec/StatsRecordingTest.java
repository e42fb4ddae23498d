package com.netease.nrtc.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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

    @Test
    public void recordingsOfASessionEndInFilesWithCompletion() throws Exception {
        nrtc = (NRtcEx) NRtc.create(app, "testappkey", false, (NRtcCallbackEx) Proxy.newProxyInstance(
                NRtcCallbackEx.class.getClassLoader(), new Class[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (Object a : args == null ? new Object[0] : args) sb.append(' ').append(a);
                    events.add(sb.toString());
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        assertEquals(0, nrtc.joinChannel(null, "rec-1", 1001));
        await("onJoinedChannel");

        assertEquals(0, nrtc.startAVRecording(1001));
        assertEquals(0, nrtc.stopAVRecording(1001));
        String av = await("onAVRecordingCompletion 1001 ").substring("onAVRecordingCompletion 1001 ".length());
        assertTrue(av, av.endsWith(".mp4") && new File(av).length() > 0);

        assertEquals(0, nrtc.startAudioRecording());
        assertEquals(0, nrtc.stopAudioRecording());
        String audio = await("onAudioRecordingCompletion ").substring("onAudioRecordingCompletion ".length());
        assertTrue(audio, audio.endsWith(".wav") && new File(audio).length() > 44);
    }
}
