package com.netease.nrtc.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.nrtc.rec.impl.RecEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsRecordingTest {

    private final List<String> events = new ArrayList<>();

    private final LocalRecorder.RecordController controller = new LocalRecorder.RecordController() {
        public boolean setUserRecording(long uid, long handle) {
            events.add("user " + uid + (handle != 0 ? " on" : " off"));
            return true;
        }

        public boolean setAudioRecording(long handle) {
            events.add("audio" + (handle != 0 ? " on" : " off"));
            return true;
        }
    };

    private final LocalRecorder.RecordCallback callback = new LocalRecorder.RecordCallback() {
        public void onAVRecordingCompletion(long uid, String filePath) {
            events.add("av " + uid + " " + filePath);
        }

        public void onAudioRecordingCompletion(String filePath) {
            events.add("audio " + filePath);
        }

        public void onLowStorage(long leftSize) {
        }
    };

    @Test
    public void recordingsEndInFilesWithCompletion() {
        System.loadLibrary("nrtc_engine");
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "record");
        LocalRecorder recorder = new RecEngine();
        assertTrue(recorder.init(controller, callback, dir.getPath()));

        assertTrue(recorder.startAvRecording(5));
        assertTrue(recorder.stopAvRecording(5));
        assertEquals("user 5 on", events.get(0));
        assertEquals("user 5 off", events.get(1));
        String av = events.get(2).substring("av 5 ".length());
        assertTrue(av.endsWith(".mp4") && new File(av).length() > 0);

        assertTrue(recorder.startAudioRecording());
        recorder.dispose2();
        assertEquals("audio off", events.get(4));
        String audio = events.get(5).substring("audio ".length());
        assertTrue(audio.endsWith(".wav") && new File(audio).length() > 44);
    }
}
