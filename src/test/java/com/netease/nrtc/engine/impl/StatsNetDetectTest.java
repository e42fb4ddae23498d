package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.media.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class StatsNetDetectTest {

    private ReportServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ReportServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 100 && results.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void detectMeasuresLossAndRoundTripsAgainstServer() throws Exception {
        String uuid = INetDetectEngine.startNetDetect(context, "key1", "http://127.0.0.1:" + ReportServer.PORT + "/netdetect", 0, -1,
                (code, result) -> results.add(new Object[]{code, result}));
        awaitResults(1);
        assertEquals(200, results.get(0)[0]);
        RtcNetDetectResult result = (RtcNetDetectResult) results.get(0)[1];
        assertEquals(uuid, result.uuid);
        assertEquals(0, result.loss);
        assertTrue(result.rttMin <= result.rttAvg && result.rttAvg <= result.rttMax);
        assertEquals(NetDetectEngineImpl.PROBES, server.probes());
    }

    @Test
    public void unreachableServerReportsFullLoss() throws Exception {
        server.close();
        INetDetectEngine.startNetDetect(context, "key1", "http://127.0.0.1:" + ReportServer.PORT + "/netdetect", 0, -1,
                (code, result) -> results.add(new Object[]{code, result}));
        awaitResults(1);
        assertEquals(NetDetectEngineImpl.CODE_UNREACHABLE, results.get(0)[0]);
        assertEquals(100, ((RtcNetDetectResult) results.get(0)[1]).loss);
    }
}
