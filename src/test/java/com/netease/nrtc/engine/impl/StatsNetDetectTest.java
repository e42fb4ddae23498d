/*
 * Runs network detection end to end against a local report server that is started before each test
 * and closed after it. Every detect reports through one shared callback, which appends uuid, code,
 * loss and the three rtt figures to results. awaitResults polls that list while draining the main
 * looper, because results only arrive once posted work runs. The tests cover a detect aimed at an
 * explicit URL, one that falls back to the detect server handed to a live NRtc engine, and one
 * whose server is down, together with a stop that cancels a running detect.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.NRtcNetDetectCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.media.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class StatsNetDetectTest {

    /**
     * Uses loopback and ReportServer.PORT, so every probe lands on the server that setUp started.
     */
    private static final String SERVER = "http://127.0.0.1:" + ReportServer.PORT + "/netdetect";
    private ReportServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /** uuid, code, loss, rttMax, rttMin, rttAvg per result. */
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Drops rttMdev and detail, so indices 0 to 5 of each entry are uuid, code, loss, rttMax,
     * rttMin and rttAvg in that order.
     */
    private final NRtcNetDetectCallback callback = (uuid, code, loss, rttMax, rttMin, rttAvg, rttMdev, detail) ->
            results.add(new Object[]{uuid, code, loss, rttMax, rttMin, rttAvg});

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Polls at most 100 times, 50 ms apart, which is about 5 s. It returns silently either when
     * count results exist or when time runs out, so a timeout shows up later as an exception from
     * results.get rather than as a failed assertion here.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 100 && results.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void detectMeasuresLossAndRoundTripsAgainstServer() throws Exception {
        String uuid = NRtcEx.startNetDetect(context, "key1", SERVER, -1, callback);
        awaitResults(1);
        Object[] r = results.get(0);
        assertEquals(uuid, r[0]);
        assertEquals(200, r[1]);
        assertEquals(0, r[2]);
        // Index 4 is rttMin, 5 is rttAvg and 3 is rttMax, so this checks min <= avg <= max.
        assertTrue((int) r[4] <= (int) r[5] && (int) r[5] <= (int) r[3]);
        // The server must have counted exactly the engine's probe count, so no probe was lost or
        // sent twice.
        assertEquals(NetDetectEngineImpl.PROBES, server.probes());
    }

    @Test
    public void detectWithoutServerProbesTheOneGivenToNRtc() throws Exception {
        NRtcServerAddresses addresses = new NRtcServerAddresses();
        addresses.netDetectServer = "http://127.0.0.1:" + ReportServer.PORT + "/custom-detect";
        NRtc nrtc = NRtc.create(context, "testappkey", null, addresses, (NRtcCallback) Proxy.newProxyInstance(
                NRtcCallback.class.getClassLoader(), new Class[]{NRtcCallback.class}, (proxy, method, args) -> null));
        try {
            // No URL is passed, so the detect must use addresses.netDetectServer from the engine
            // created above. The finally block disposes that engine so it cannot carry over into
            // other tests.
            NRtcEx.startNetDetect(context, "key3", -1, callback);
            awaitResults(1);
            assertEquals(200, results.get(0)[1]);
            assertEquals(Collections.nCopies(NetDetectEngineImpl.PROBES, "/custom-detect"), server.probePaths());
        } finally {
            nrtc.dispose();
        }
    }

    @Test
    public void unreachableServerReportsFullLossAndStopEndsADetect() throws Exception {
        // Closing the server first makes every probe fail, which yields the unreachable code and
        // 100 percent loss.
        server.close();
        NRtcEx.startNetDetect(context, "key1", SERVER, -1, callback);
        awaitResults(1);
        assertEquals(NetDetectEngineImpl.CODE_UNREACHABLE, results.get(0)[1]);
        assertEquals(100, results.get(0)[2]);

        NRtcEx.startNetDetect(context, "key2", SERVER, -1, callback);
        // Stopping right after the start, then waiting 300 ms and draining the looper, must leave
        // only key1's entry, so a stopped detect delivers nothing.
        NRtcEx.stopNetDetect("key2");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
    }
}
