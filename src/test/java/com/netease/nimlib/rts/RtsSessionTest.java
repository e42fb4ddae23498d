/*
 * Drives RTSManager for one-to-one sessions and RTSManager2 for named multi-user sessions against
 * ImServer and RtsServer, with RtsPhone objects acting for the other accounts. Every app-side
 * callback and observer appends a short tag to the shared seen list. Each test then polls seen,
 * together with the phones' events and received lists, through waitFor. waitFor keeps idling the
 * Robolectric main looper because tunnel events arrive from socket threads. signIn runs before
 * each test and tearDown resets the RTS server after it, so sessions and observers from one test
 * do not reach the next.
 */
package com.netease.nimlib.rts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.RTSManager;
import com.netease.nimlib.sdk.rts.RTSManager2;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import imserver.ImServer;
import imserver.RtsPhone;
import imserver.RtsServer;

/** Real-time sessions through RTSManager and RTSManager2; teacher1 is signed in, the others are RtsPhones. */
@RunWith(RobolectricTestRunner.class)
public class RtsSessionTest {

    /**
     * Single data-tunnel list for the tests that need no audio; Collections.singletonList is
     * immutable, so no test can alter it for another.
     */
    private static final List<RTSTunnelType> DATA = Collections.singletonList(RTSTunnelType.DATA);

    /** Everything the app side heard, in order. */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * One manager is used by observeAll and every one-to-one test; observers are keyed by the
     * local session id that start or the incoming RTSData returns.
     */
    private final RTSManager manager = RTSManager.getInstance();

    @Before
    public void signIn() {
        // No callback is set; the looper idle below lets the login finish before the test body
        // runs. failuresReachTheCallbacks calls this again after its kick-out because later steps
        // need teacher1 signed in.
        NIMClient.getService(AuthService.class).login(new LoginInfo("teacher1", MD5.getStringMD5("123456"))).setCallback(null);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The same reset is used mid-test by dataIsRefusedOnceTheServerDropsTheTunnel to make the
        // app see onDisconnectServer.
        RtsServer.reset();
        // Idling here runs callbacks queued by the reset now, instead of letting them fire in the
        // next test.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The second channel observer, tagged second:, shows that several observers on one session
     * each receive the same events.
     */
    @Test
    public void oneToOneSessionStartedAcceptedDataBothWaysControlAndClose() {
        RtsPhone student = new RtsPhone("student1");
        RTSChannelStateObserver second = channelObserver("second:");
        // start returns the local session id at once, while the start callback reports later,
        // which is why the wait below also needs start:ok.
        String id = manager.start("student1", Arrays.asList(RTSTunnelType.DATA, RTSTunnelType.AUDIO), null, null, callback("start"));
        assertNotNull(id);
        // Observers are attached right after start, before the phone can answer, so no
        // acknowledgement or channel event is missed.
        observeAll(id);
        manager.observeChannelState(id, second, true);
        waitFor(() -> student.events.contains("incoming") && seen.contains("start:ok"));

        // Mute and speaker are set before the peer accepts; the asserts after establishment show
        // the settings are kept once the session comes up.
        manager.setMute(id, true);
        manager.setSpeaker(id, true);
        assertTrue(student.accept());
        // AUDIO is reported established when the peer joins and when the call is established
        waitFor(() -> Collections.frequency(seen, "established:AUDIO") == 2 && seen.contains("ack:CALLEE_ACK_AGREE:true") && seen.contains("second:established:DATA")
                && seen.contains("established:DATA") && seen.contains("userJoin:DATA:student1") && student.events.contains("join:teacher1"));
        assertTrue(manager.isMuted(id));
        assertTrue(manager.isSpeakerOn(id));

        // The byte count is passed separately: 8 is the UTF-8 length of "do re mi", and text() on
        // the receiving side decodes only that many bytes.
        assertTrue(manager.sendData(new RTSTunData(id, "student1", bytes("do re mi"), 8)));
        assertTrue(student.send("teacher1", "fa so"));
        assertTrue(manager.sendControlCommand(id, "page:2", callback("control")));
        assertTrue(student.sendControl("undo"));
        waitFor(() -> student.received.contains("teacher1:do re mi") && seen.contains("data:student1:fa so")
                && student.events.contains("control:page:2") && seen.contains("control:undo") && seen.contains("control:ok"));

        assertTrue(manager.close(id, callback("close")));
        waitFor(() -> seen.contains("close:ok") && student.events.contains("PEER_HANG_UP"));
        // After close the session id is no longer valid, so sendData returns false instead of
        // sending.
        assertFalse(manager.sendData(new RTSTunData(id, null, bytes("x"), 1)));
    }

    /**
     * Peer-started session: the app learns of it only through observeIncomingSession, accepts it,
     * survives a network drop and is then hung up on by the peer.
     */
    @Test
    public void incomingSessionArrivesThroughTheReceiverIsAcceptedReconnectsAndIsHungUpByThePeer() {
        RtsPhone student = new RtsPhone("student1");
        List<RTSData> incoming = new CopyOnWriteArrayList<>();
        Observer<RTSData> observer = incoming::add;
        manager.observeIncomingSession(observer, true);
        long channel = student.start("teacher1", "lesson 3", RTSTunnelType.DATA);
        waitFor(() -> !incoming.isEmpty());
        // The incoming observer is removed once one session has arrived, so it does not stay on
        // the shared manager into later tests.
        manager.observeIncomingSession(observer, false);
        RTSData data = incoming.get(0);
        assertEquals(channel, data.getChannelId());
        assertEquals("student1", data.getAccount());
        assertEquals("lesson 3", data.getExtra());
        String id = data.getLocalSessionId();
        observeAll(id);

        // The accept callback passes a ready flag; the wait below needs accept:true, so a false
        // flag would end in a timeout.
        assertTrue(manager.accept(id, null, new RTSCallback<Boolean>() {
            public void onSuccess(Boolean ready) {
                seen.add("accept:" + ready);
            }

            public void onFailed(int code) {
                seen.add("accept:failed:" + code);
            }

            public void onException(Throwable e) {
                seen.add("accept:" + e);
            }
        }));
        waitFor(() -> seen.contains("accept:true") && student.events.contains("CALLEE_ACK_AGREE")
                && seen.contains("userJoin:DATA:student1") && student.events.contains("join:teacher1"));
        student.send(null, "hi");
        waitFor(() -> seen.contains("data:student1:hi"));

        // the network drops and returns: the data tunnel logs in again and the peer keeps the member
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored after the loss has been
        // announced.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Changing the shadow's state sends no broadcast by itself, so CONNECTIVITY_ACTION is sent
        // by hand after each change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // This idle lets the loss be handled before the network returns; without it both
        // broadcasts would be handled back to back.
        ShadowLooper.idleMainLooper();
        shadowOf(cm).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A count of two means a second connect result with 200 and a second userJoin for student1
        // arrived after reconnecting, on top of the ones from the first setup.
        waitFor(() -> Collections.frequency(seen, "connect:DATA:200") == 2 && Collections.frequency(seen, "userJoin:DATA:student1") == 2);
        student.send("teacher1", "again");
        waitFor(() -> seen.contains("data:student1:again"));
        assertFalse(student.events.contains("leave:teacher1"));

        assertTrue(student.hangUp());
        waitFor(() -> seen.contains("hangUp:PEER_HANG_UP"));
        // Once the peer has hung up, the session is gone, so close returns false.
        assertFalse(manager.close(id, null));
    }

    /**
     * Two unanswered calls run at once: an outgoing one to student2, which nothing answers, and an
     * incoming one from student1 that the app never accepts.
     */
    @Test
    public void unansweredSessionsTimeOutAfterFortySeconds() {
        String out = manager.start("student2", DATA, null, null, callback("start"));
        observeAll(out);
        RtsPhone student = new RtsPhone("student1");
        List<RTSData> incoming = new CopyOnWriteArrayList<>();
        manager.observeIncomingSession(incoming::add, true);
        student.start("teacher1", null, RTSTunnelType.DATA);
        waitFor(() -> seen.contains("start:ok") && !incoming.isEmpty());
        // The incoming session's observers are attached only now, because its local id is known
        // only once it has arrived.
        observeAll(incoming.get(0).getLocalSessionId());

        // Idling for a duration advances the looper clock, so 39 seconds pass at once without real
        // waiting.
        ShadowLooper.idleMainLooper(39, TimeUnit.SECONDS);
        assertFalse(seen.contains("timeout:OUTGOING_TIMEOUT"));
        // 39 s holds seven whole 5 s periods, which is where the expected count of seven comes
        // from.
        assertEquals(7, RtsServer.keepCallingNotices.size()); // keep-calling every 5 s while student2 rings
        // Two more seconds take the clock past forty, and both the outgoing and the incoming call
        // time out.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(seen.contains("timeout:OUTGOING_TIMEOUT"));
        assertTrue(seen.contains("timeout:INCOMING_TIMEOUT"));
        // Timed-out sessions are gone, so close and accept on them return false.
        assertFalse(manager.close(out, null));
        assertFalse(manager.accept(incoming.get(0).getLocalSessionId(), null, null));
    }

    /**
     * Named session through RTSManager2: the student joins before the app, so the app's userJoin
     * for student1 reports a member who was already present.
     */
    @Test
    public void multiUserSessionCreatedJoinedWithDataControlAndLeave() {
        RTSManager2 manager2 = RTSManager2.getInstance();
        manager2.createSession("piano-1", "piano lesson", callback("create"));
        waitFor(() -> seen.contains("create:ok"));
        RtsPhone student = new RtsPhone("student1");
        assertTrue(student.join("piano-1"));
        waitFor(() -> student.events.contains("auth:200"));

        // Observers here are keyed by session name, not a local id, and are registered before
        // joinSession so the establishment events are caught.
        manager2.observeChannelState("piano-1", channelObserver(""), true);
        manager2.observeReceiveData("piano-1", tunData -> seen.add("data:" + tunData.getAccount() + ":" + text(tunData)), true);
        manager2.observeControlNotification("piano-1", event -> seen.add("control:" + event.getCommandInfo()), true);
        assertTrue(manager2.joinSession("piano-1", false, callback("join")));
        // Added after the join call, this observer still gets established:DATA, because that event
        // arrives later through the main looper.
        manager2.observeChannelState("piano-1", channelObserver("second:"), true);
        waitFor(() -> seen.contains("join:ok") && seen.contains("established:DATA") && seen.contains("second:established:DATA")
                && seen.contains("userJoin:DATA:student1") && student.events.contains("join:teacher1"));

        // 7 is the UTF-8 byte length of "C major".
        assertTrue(manager2.sendData(new RTSTunData("piano-1", null, bytes("C major"), 7)));
        student.send(null, "G major");
        assertTrue(manager2.sendControlCommand("piano-1", "mute-all", null));
        student.sendControl("raise-hand");
        waitFor(() -> student.received.contains("teacher1:C major") && seen.contains("data:student1:G major")
                && student.events.contains("control:mute-all") && seen.contains("control:raise-hand"));

        // a member who comes later is unknown to the session until the server maps its uid to the account
        RtsPhone late = new RtsPhone("student2");
        assertTrue(late.join("piano-1"));
        waitFor(() -> late.events.contains("join:teacher1") && student.events.contains("join:student2"));
        // The real 100 ms sleep lets socket threads deliver their messages, and the one-second
        // idle runs any delayed main-thread work, before the late member sends.
        sleep(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        late.send("teacher1", "E minor");
        waitFor(() -> seen.contains("data:student2:E minor"));

        // Leaving is confirmed from both sides: leave:ok on the app and leave:teacher1 at the
        // phone.
        assertTrue(manager2.leaveSession("piano-1", callback("leave")));
        waitFor(() -> seen.contains("leave:ok") && student.events.contains("leave:teacher1"));
    }

    /**
     * Resetting the server while joined makes the data tunnel report onDisconnectServer; sendData
     * then refuses the payload, while leaveSession on the dropped session still returns true.
     */
    @Test
    public void dataIsRefusedOnceTheServerDropsTheTunnel() {
        RTSManager2 manager2 = RTSManager2.getInstance();
        manager2.createSession("piano-2", null, callback("create"));
        waitFor(() -> seen.contains("create:ok"));
        manager2.observeChannelState("piano-2", channelObserver(""), true);
        assertTrue(manager2.joinSession("piano-2", false, callback("join")));
        waitFor(() -> seen.contains("established:DATA"));
        RtsServer.reset();
        waitFor(() -> seen.contains("onDisconnectServer:DATA"));
        assertFalse(manager2.sendData(new RTSTunData("piano-2", null, bytes("x"), 1)));
        assertTrue(manager2.leaveSession("piano-2", null));
    }

    @Test
    public void failuresReachTheCallbacks() {
        // unknown callee, rejected session, kick-out, taken and absent session names
        manager.start("nobody", DATA, null, null, callback("unknown"));
        RtsPhone student = new RtsPhone("student1");
        // The rejected call's ack observer records a tunnel-ready flag, which is false on
        // rejection.
        String rejected = manager.start("student1", DATA, null, null, callback("start"));
        observeAll(rejected);
        waitFor(() -> seen.contains("unknown:failed:404") && student.events.contains("incoming"));
        assertTrue(student.reject());
        waitFor(() -> seen.contains("ack:CALLEE_ACK_REJECT:false"));
        assertFalse(manager.close(rejected, null));

        // This session has no callback; the kick-out below ends it, and close afterwards returns
        // false.
        String kicked = manager.start("student1", DATA, null, null, null);
        ShadowLooper.idleMainLooper();
        // The kick-out signs teacher1 out, which is why signIn runs again before the RTSManager2
        // steps.
        ImServer.kickOut(StatusCode.KICKOUT);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.close(kicked, null));

        signIn();
        RTSManager2 manager2 = RTSManager2.getInstance();
        manager2.createSession("violin-1", null, callback("first"));
        // Creating the same name twice gives the second call 417 while the first succeeds; joining
        // a name never created gives 404.
        manager2.createSession("violin-1", null, callback("again"));
        manager2.joinSession("cello-9", false, callback("absent"));
        waitFor(() -> seen.contains("first:ok") && seen.contains("again:failed:417") && seen.contains("absent:failed:404"));
        // Leaving a session that was never joined returns false straight away.
        assertFalse(manager2.leaveSession("cello-9", null));
    }

    /**
     * Each observer writes a tag in a fixed format, and the tests wait for these exact strings, so
     * changing a format here means changing those waits.
     */
    private void observeAll(String id) {
        manager.observeCalleeAckNotification(id, event -> seen.add("ack:" + event.getEvent() + ":" + event.isTunReady()), true);
        manager.observeChannelState(id, channelObserver(""), true);
        manager.observeReceiveData(id, data -> seen.add("data:" + data.getAccount() + ":" + text(data)), true);
        manager.observeControlNotification(id, event -> seen.add("control:" + event.getCommandInfo()), true);
        manager.observeHangUpNotification(id, event -> seen.add("hangUp:" + event.getEvent()), true);
        // The event is appended as it is, so the tag holds its string form, for example
        // OUTGOING_TIMEOUT.
        manager.observeTimeoutNotification(id, event -> seen.add("timeout:" + event), true);
    }

    /**
     * A dynamic proxy records every RTSChannelStateObserver callback without implementing each
     * method; the prefix tells apart two observers on one session.
     */
    private RTSChannelStateObserver channelObserver(String prefix) {
        return (RTSChannelStateObserver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{RTSChannelStateObserver.class},
                (proxy, method, args) -> {
                    // Object methods are answered by hand: equals compares identity and hashCode
                    // uses identityHashCode, so two proxies never compare equal even with the same
                    // prefix; toString returns the prefix.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : prefix;
                    }
                    switch (method.getName()) {
                        case "onChannelEstablished":
                            // The tags show args[1] printing a tunnel type such as DATA, and the
                            // default case below relies on that same position.
                            seen.add(prefix + "established:" + args[1]);
                            break;
                        case "onUserJoin":
                            seen.add(prefix + "userJoin:" + args[1] + ":" + args[2]);
                            break;
                        case "onConnectResult":
                            // The reconnect test expects args[3] to print as 200.
                            seen.add(prefix + "connect:" + args[1] + ":" + args[3]);
                            break;
                        default:
                            // Any other callback, such as onDisconnectServer, is tagged with its
                            // method name and its second argument.
                            seen.add(prefix + method.getName() + ":" + args[1]);
                    }
                    return null;
                });
    }

    /**
     * Success is tagged name:ok whatever the result; failures carry the numeric code and
     * exceptions their message.
     */
    private <T> RTSCallback<T> callback(String name) {
        return new RTSCallback<T>() {
            public void onSuccess(T result) {
                seen.add(name + ":ok");
            }

            public void onFailed(int code) {
                seen.add(name + ":failed:" + code);
            }

            public void onException(Throwable exception) {
                seen.add(name + ":exception:" + exception.getMessage());
            }
        };
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(RTSTunData data) {
        // getLength limits decoding to the counted bytes; UTF-8 on both sides lets bytes() and
        // text() round-trip.
        return new String(data.getData(), 0, data.getLength(), StandardCharsets.UTF_8);
    }

    /** Idles the main looper until the condition holds (tunnel events come from socket threads). */
    private void waitFor(BooleanSupplier condition) {
        // Five-second wall-clock limit; on expiry the error lists everything seen so far, which
        // shows which event never came.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; seen " + seen);
            }
            // Each round runs pending main-thread callbacks, then sleep gives socket threads 5 ms
            // and idles once more.
            ShadowLooper.idleMainLooper();
            sleep(5);
        }
    }

    /**
     * Interruption becomes an AssertionError so callers need no throws clause; the closing idle
     * runs anything posted during the sleep.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }
}
