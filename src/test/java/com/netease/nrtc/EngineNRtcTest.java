/*
 * Exercises the NRtc engine against MediaServers started fresh for each test. The cases cover two
 * instances meeting in one channel, main-area assignment in live mode, joins while the server is
 * down, parameters and dispose, and the permission check. Events records every callback through a
 * dynamic proxy, and await polls that record while idling the main looper. Each instance made
 * through create is kept in created, so tearDown disposes it before the servers close.
 */
package com.netease.nrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.nrtc.MediaServers;

@RunWith(RobolectricTestRunner.class)
public class EngineNRtcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set to null by a test that closes the servers itself, so tearDown skips a second close.
     */
    private MediaServers servers;
    private final List<NRtc> created = new ArrayList<>();

    /** Records every NRtcCallback event as "name arg1 arg2 ...". */
    private static final class Events {
        /**
         * The proxy adds and await scans under the list's monitor, so a scan never meets a
         * half-made change.
         */
        final List<String> list = new ArrayList<>();
        final NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(NRtcCallback.class.getClassLoader(),
                new Class[]{NRtcCallback.class}, (proxy, method, args) -> {
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (Object a : args == null ? new Object[0] : args) {
                        sb.append(' ').append(a);
                    }
                    synchronized (list) {
                        list.add(sb.toString());
                    }
                    // Boolean callbacks get true and all others null; null for a primitive boolean
                    // return would throw NullPointerException in the caller.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });

        /**
         * Up to 500 rounds of 20 ms, about ten seconds; each round scans from the start, so it
         * returns the earliest match, which may be an event recorded before the call.
         */
        String await(String prefix) throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (list) {
                    for (String e : list) {
                        if (e.startsWith(prefix)) {
                            return e;
                        }
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + prefix + " in " + list);
        }
    }

    @Before
    public void setUp() throws Exception {
        servers = MediaServers.start();
    }

    @After
    public void tearDown() {
        // Instances are disposed before the servers close.
        for (NRtc n : created) {
            n.dispose();
        }
        if (servers != null) {
            servers.close();
        }
    }

    private NRtc create(Events events) throws Exception {
        NRtc nrtc = NRtc.create(app, "testappkey", events.callback);
        created.add(nrtc);
        return nrtc;
    }

    @Test
    public void twoUidsJoinOneChannelSeeEachOtherAndLeave() throws Exception {
        Events teacher = new Events();
        Events student = new Events();
        NRtc teacherRtc = create(teacher);
        NRtc studentRtc = create(student);

        // A return of 0 means the request was accepted; the join itself is confirmed later by
        // onJoinedChannel.
        assertEquals(0, teacherRtc.joinChannel(null, "lesson-1", 1001));
        String joined = teacher.await("onJoinedChannel");
        long cid = servers.channelId("lesson-1");
        assertTrue(cid != 0);
        // The callback's first argument must be the id the server gave the channel name; the
        // joined text serves as the failure message.
        assertTrue(joined, joined.startsWith("onJoinedChannel " + cid + " "));

        assertEquals(0, studentRtc.joinChannel(null, "lesson-1", 1002));
        assertTrue(student.await("onJoinedChannel").startsWith("onJoinedChannel " + cid + " "));
        // assertEquals needs the exact text, so each side's event carries only the other's uid.
        assertEquals("onUserJoined 1002", teacher.await("onUserJoined"));
        assertEquals("onUserJoined 1001", student.await("onUserJoined"));
        teacher.await("onCallEstablished");

        assertEquals(0, studentRtc.leaveChannel());
        assertTrue(teacher.await("onUserLeft").startsWith("onUserLeft 1002 "));
        student.await("onLeftChannel");
        // A second leave has nothing to leave.
        assertEquals(-500, studentRtc.leaveChannel());
    }

    @Test
    public void mainAreaNeedsLiveModeAndReachesTheRoomServer() throws Exception {
        Events events = new Events();
        NRtc nrtc = create(events);
        List<String> results = new ArrayList<>();
        // This first request comes before the modes are set and before joining, and gets 300; the
        // second, made in the channel, gets 200, and results keeps that order.
        nrtc.setAsMainArea(5, (code, msg) -> results.add("main " + code));
        nrtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        nrtc.setParameter(NRtcParameters.KEY_SESSION_LIVE_MODE, true);
        assertEquals(0, nrtc.joinChannel(null, "live-1", 5));
        events.await("onJoinedChannel");
        nrtc.setAsMainArea(5, (code, msg) -> results.add("main " + code));
        // Up to 250 rounds of 20 ms, about five seconds, waiting for both answers.
        for (int i = 0; i < 250 && results.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("main 300", "main 200"), results);
        // The server has stored uid 5 as the channel's main area.
        assertEquals(5, servers.mainArea(servers.channelId("live-1")));
    }

    @Test
    public void joinAgainstStoppedServerReportsRequestError() throws Exception {
        servers.close();
        // With servers null, tearDown skips the close.
        servers = null;
        Events events = new Events();
        NRtc nrtc = create(events);
        assertEquals(0, nrtc.joinChannel(null, "lesson-2", 7));
        // The join call returns 0 and only the callback reports the error.
        assertEquals("onError 1 -2", events.await("onError"));
        // Bad arguments never reach the server.
        assertEquals(-400, nrtc.joinChannel(null, "", 7));
        assertEquals(-400, nrtc.joinChannel(null, "lesson-2", 0));
        // the failed request leaves the instance free to join again
        servers = MediaServers.start();
        assertEquals(0, nrtc.joinChannel(null, "lesson-2", 7));
        events.await("onJoinedChannel");
    }

    @Test
    public void parametersReachTheEngineAndDisposeEndsTheInstance() throws Exception {
        Events events = new Events();
        NRtc nrtc = create(events);
        nrtc.setParameter(NRtcParameters.KEY_SESSION_MULTI_MODE, true);
        assertEquals(Boolean.TRUE, nrtc.getParameter(NRtcParameters.KEY_SESSION_MULTI_MODE));
        assertEquals(null, nrtc.getParameter(NRtcParameters.KEY_SESSION_LIVE_MODE));
        assertEquals("4.7.0", NRtc.version().versionName);

        // After dispose the instance answers -501, reports not muted, and no longer has the
        // parameter set earlier.
        nrtc.dispose();
        assertEquals(-501, nrtc.muteLocalAudioStream(true));
        assertFalse(nrtc.localAudioStreamMuted());
        assertEquals(null, nrtc.getParameter(NRtcParameters.KEY_SESSION_MULTI_MODE));
    }

    @Test
    public void checkPermissionListsWhatIsNotGranted() {
        // Robolectric grants nothing by default, so RECORD_AUDIO is among the missing; granting
        // exactly this list empties the next check.
        List<String> missing = NRtc.checkPermission(app);
        assertNotNull(missing);
        assertTrue(missing.toString(), missing.contains("android.permission.RECORD_AUDIO"));
        shadowOf(app).grantPermissions(missing.toArray(new String[0]));
        assertTrue(NRtc.checkPermission(app).isEmpty());
    }
}
