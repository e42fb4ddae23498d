package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.LongSparseArray;

import com.netease.nrtc.base.callback.AudioListener;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.monitor.statistics.MediaStatsCollector;
import com.netease.nrtc.monitor.statistics.MemoryStatsCollector;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.video.stats.VideoRxInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.media.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class StatsMonitorTest {

    private ReportServer server;
    private final List<SessionStats> stats = new CopyOnWriteArrayList<>();

    /** A session with one remote user (uid 7) whose audio counters grow by 100 packets per pass. */
    private final StatisticsMonitor.DataSource source = new StatisticsMonitor.DataSource() {
        long packets;

        public boolean isCallActive() { return true; }
        public boolean isRunning() { return true; }
        public void setMediaListener(MediaStatsCollector.Listener l) {
            l.onTxStats(NetStatInfo.obtain(), 3000, 5000);
        }
        public void setAudioListener(AudioListener l, boolean on) { l.onAudio(7); }
        public void setMemoryListener(MemoryStatsCollector.Listener l) { }
        public HashSet<Long> getSubscribedUids() { return new HashSet<>(); }
        public int fillActiveUids(long[] uids) { uids[0] = 7; return 1; }
        public AudioRxInfo getAudioRxInfo(long uid) {
            packets += 100;
            AudioRxInfo info = AudioRxInfo.obtain();
            info.setNormalPacketCount(packets - packets / 10);
            info.setGapPacketCount(packets / 10);
            return info;
        }
        public VideoRxInfo getVideoRxInfo(long uid) { return null; }
        public AVSyncStat getAvSyncStat(long uid) { return null; }
        public void onSessionStats(SessionStats s) { stats.add(s); }
    };

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
        CallStatsKeys.appContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Moves the clock on by seconds, then gives the monitor thread real time to report up to count. */
    private void passTime(int seconds, int count) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        for (int i = 0; i < 100 && stats.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void sessionStatsEveryTwoSecondsAndUploadOnStop() throws Exception {
        StatisticsMonitor monitor = new StatisticsMonitor("{\"ver\":\"test\"}", "http://127.0.0.1:" + ReportServer.PORT + "/statistics", source);
        monitor.setLocalUid(1);
        monitor.addSession(7);
        monitor.start();
        passTime(1, 1);
        assertEquals(0, stats.size());
        passTime(1, 1);
        assertEquals(1, stats.size());
        passTime(2, 2);
        assertEquals(2, stats.size());
        SessionStats last = stats.get(1);
        assertEquals(SessionStats.State.RUNNING, last.sessionState);
        assertEquals(5000, last.rxBytes);
        assertEquals(10, last.audioFreeze);

        monitor.stop();
        assertEquals(SessionStats.State.STOPPED, stats.get(stats.size() - 1).sessionState);
        ReportServer.Upload upload = server.await("statistics", 5000);
        assertNotNull(upload);
        JSONObject json = upload.json;
        assertEquals(2, json.getInt("samples"));
        assertEquals("test", json.getJSONObject("sdk").getString("ver"));
        assertEquals(2, json.getJSONObject("rx").getJSONArray("audio").length());
        assertEquals(7, json.getJSONObject("rx").getJSONArray("audio").getJSONObject(0).getJSONArray("uid").getLong(0));
        assertTrue(json.getJSONObject("tx").has("rtt"));
    }
}
