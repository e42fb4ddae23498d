package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<SessionStats> stats = new CopyOnWriteArrayList<>();

    private final NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
            new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                if (method.getName().equals("onSessionStats")) {
                    stats.add((SessionStats) args[0]);
                }
                events.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    @Before
    public void setUp() throws Exception {
        media = MediaServers.start();
        reports = ReportServer.start();
    }

    @After
    public void tearDown() {
        if (nrtc != null) nrtc.dispose();
        media.close();
        reports.close();
    }

    /** Idles the main looper over real time until cond holds (at most 5 s). */
    private void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void sessionReportsStatsEveryTwoSecondsAndUploadsThemOnLeave() throws Exception {
        nrtc = NRtc.create(app, "testappkey", callback);
        assertEquals(0, nrtc.joinChannel(null, "stats-1", 1001));
        await(() -> events.contains("onJoinedChannel"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stats.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> stats.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> stats.size() == 2);
        assertEquals(SessionStats.State.RUNNING, stats.get(1).sessionState);
        assertTrue(stats.get(1).sessionDuration >= 4000);

        assertEquals(0, nrtc.leaveChannel());
        await(() -> events.contains("onLeftChannel"));
        ReportServer.Upload upload = reports.await("statistics", 5000);
        assertNotNull(upload);
        JSONObject json = upload.json;
        assertEquals(2, json.getInt("samples"));
        assertTrue(json.getJSONObject("tx").getJSONArray("rtt").length() == 2);
    }
}
