/*
 * Exercises AVChatManager against AVChatServer, with OtherPhone playing student1. setUp
 * initialises the SDK, signs in teacher1, registers every observer and enables RTC, and tearDown
 * undoes those steps so each test starts with no chat and no observers. All observers append
 * tagged strings to the shared seen list, and the tests assert on those strings. Result captures a
 * callback's outcome. Server replies are delivered through the main looper, so every action is
 * followed by idle(), await() or later() before anything is checked.
 */
package com.netease.nimlib.avchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.netease.nim.musiceducation.common.utils.MD5;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.database.DatabaseManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.notify.ObserverNotifier;
import com.netease.nimlib.sdk.avchat.AVChatNetDetector;
import com.netease.nimlib.sdk.avchat.video.AVChatCameraCapturer;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;

import imserver.AVChatServer;
import imserver.OtherPhone;

/** AV chat jobs through AVChatManager, with student1 played by the other phone. */
@RunWith(RobolectricTestRunner.class)
public class AVChatCallTest {

    /**
     * Copy-on-write, because engine-thread callbacks append while the test thread reads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    private final AVChatStateObserverLite stateObserver = (AVChatStateObserverLite) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{AVChatStateObserverLite.class}, (proxy, method, args) -> {
                // Object methods get real answers: identity for equals, a constant hashCode and a
                // fixed toString. That way the proxy behaves as an ordinary object if the manager
                // hashes or compares it. A null result from hashCode would throw on unboxing.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 1 : "observer";
                }
                if (method.getName().equals("onJoinedChannel") || method.getName().equals("onUserJoined")
                        || method.getName().equals("onCallEstablished") || method.getName().equals("onUserLeave")) {
                    // This produces entries such as "onUserJoined:student1" or
                    // "onJoinedChannel:200". Methods without arguments, such as onCallEstablished,
                    // are recorded by bare name.
                    seen.add(method.getName() + (args == null ? "" : ":" + args[0]));
                }
                // Boolean methods get TRUE, because returning null for a primitive return type
                // would throw.
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });

    /**
     * Each notification type gets its own prefix (ack, hangup, control, incoming, timeout), so one
     * list can hold them all without ambiguity.
     */
    private final Observer<AVChatCalleeAckEvent> ackObserver = e -> seen.add("ack:" + e.getEvent());
    private final Observer<AVChatCommonEvent> hangUpObserver = e -> seen.add("hangup:" + e.getChatId());
    private final Observer<AVChatControlEvent> controlObserver = e -> seen.add("control:" + e.getControlCommand());
    private final Observer<AVChatData> incomingObserver = d -> seen.add("incoming:" + d.getAccount() + ":" + d.getChatId());
    private final Observer<Long> timeoutObserver = id -> seen.add("timeout:" + id);

    private AVChatManager manager;
    private OtherPhone phone;

    /**
     * success and value are set only by onSuccess. failed stays null until a failure code arrives.
     * onException turns any thrown error into a test failure.
     */
    private static class Result<T> implements AVChatCallback<T> {
        T value;
        Integer failed;
        boolean success;

        public void onSuccess(T t) {
            success = true;
            value = t;
        }

        public void onFailed(int code) {
            failed = code;
        }

        public void onException(Throwable e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkContext.init(RuntimeEnvironment.getApplication(), "avchat-test-key", null);
        // The login result is not collected; idle() lets the sign-in finish before the observers
        // are registered.
        NIMClient.getService(AuthService.class).login(new LoginInfo("teacher1", MD5.getStringMD5("123456"))).setCallback(null);
        idle();
        manager = AVChatManager.getInstance();
        manager.observeAVChatState(stateObserver, true);
        manager.observeCalleeAckNotification(ackObserver, true);
        manager.observeHangUpNotification(hangUpObserver, true);
        manager.observeControlNotification(controlObserver, true);
        manager.observeIncomingCall(incomingObserver, true);
        manager.observeTimeoutNotification(timeoutObserver, true);
        // RTC must be enabled before any call or room action, and the assertion stops the test
        // early if enabling fails.
        assertTrue(manager.enableRtc());
        phone = new OtherPhone("student1");
    }

    @After
    public void tearDown() {
        phone.close();
        manager.observeAVChatState(stateObserver, false);
        manager.observeCalleeAckNotification(ackObserver, false);
        manager.observeHangUpNotification(hangUpObserver, false);
        manager.observeControlNotification(controlObserver, false);
        manager.observeIncomingCall(incomingObserver, false);
        manager.observeTimeoutNotification(timeoutObserver, false);
        manager.disableRtc();
        NIMClient.getService(AuthService.class).logout();
        idle();
    }

    /**
     * Reads the unread column of the lstmsg row for session student1 straight from the database,
     * returning 0 if there is no such row.
     */
    private static int unread() {
        try (android.database.Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery("SELECT unread FROM lstmsg WHERE session_id='student1'")) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The looper is idled twice, so that work posted while the first pass runs also completes.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (engine events come through the engine's thread), at most 5 s. */
    private static void await(java.util.function.BooleanSupplier condition, Object message) throws InterruptedException {
        // At most 500 polls of 10 ms each, about 5 s in total. The condition is checked once more
        // afterwards, so the assertion message shows whatever was collected.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(String.valueOf(message), condition.getAsBoolean());
    }

    /**
     * Advances the main looper's clock by the given duration, running the delayed tasks due in
     * that window, so timeouts are tested without real waiting.
     */
    private static void later(Duration duration) {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Places an audio call to student1, checks that the returned chat id became the manager's
     * current chat and that the other phone saw "incoming", and returns that id.
     */
    private long call() {
        Result<AVChatData> call = new Result<>();
        manager.call2("student1", AVChatType.AUDIO, null, call);
        idle();
        assertTrue(call.success);
        assertEquals(call.value.getChatId(), manager.getCurrentChatId());
        assertTrue(phone.events.toString(), phone.events.contains("incoming"));
        return call.value.getChatId();
    }

    @Test
    public void callAcceptedByOtherPhone_controlBothWays_hangUpKeepsRecord() throws Exception {
        long chatId = call();
        assertEquals(200, phone.accept());
        idle();
        assertTrue(seen.toString(), seen.contains("ack:" + AVChatEventType.CALLEE_ACK_AGREE));
        // The join and establishment callbacks come from the engine thread, so the test polls
        // instead of idling once.
        await(() -> seen.contains("onUserJoined:student1") && seen.contains("onCallEstablished"), seen);

        // Sends command 5 and then mutes. The other phone is expected to log both control:5 and
        // control:2, the second produced by the mute.
        manager.sendControlCommand(chatId, (byte) 5, null);
        manager.muteLocalAudio(true);
        phone.sendControlCommand((byte) 6);
        idle();
        assertTrue(phone.events.toString(), phone.events.containsAll(Arrays.asList("control:5", "control:2")));
        assertTrue(manager.isLocalAudioMuted());
        assertTrue(seen.contains("control:6"));

        List<String> messages = new CopyOnWriteArrayList<>();
        Observer<List<IMMessageImpl>> messageObserver = list -> messages.add(list.get(0).getUuid());
        // Registered before the hang-up, so the message produced from the call record is captured
        // by its uuid.
        ObserverNotifier.observeReceiveMessage(messageObserver, true);

        phone.hangUp();
        idle();
        assertTrue(seen.contains("hangup:" + chatId));
        assertEquals(0, manager.getCurrentChatId());
        // After the remote hang-up, the stored record must show a successful outgoing call.
        AVChatRecord record = AVChatRecordDb.loadRecord(chatId);
        assertNotNull(record);
        assertEquals(AVChatRecordState.Success, record.getState());
        assertTrue(record.isOutgoing());
        AVChatHelper.notifyRecordChanged(record);
        ObserverNotifier.observeReceiveMessage(messageObserver, false);
        // Exactly one message arrives, and its uuid equals the chat id as a string.
        assertEquals(Arrays.asList(String.valueOf(chatId)), messages);
    }

    @Test
    public void incomingCallAccepted_hangUpReachesOtherPhone() throws Exception {
        // This time the other phone is the caller, so the incoming observer must see its account
        // and the chat id.
        long chatId = phone.call("teacher1", AVChatType.AUDIO);
        idle();
        assertTrue(seen.toString(), seen.contains("incoming:student1:" + chatId));
        Result<Void> accept = new Result<>();
        manager.accept2(chatId, accept);
        idle();
        assertTrue(accept.success);
        assertTrue(phone.events.contains("CALLEE_ACK_AGREE"));
        await(() -> seen.contains("onUserJoined:student1"), seen);

        manager.hangUp2(chatId, null);
        idle();
        assertTrue(phone.events.contains("hangup"));
        assertEquals(0, manager.getCurrentChatId());
        int unread = unread();
        // The incoming call left an unread count on student1's session. Notifying the record as
        // received again must update the stored message without raising that count.
        assertTrue(unread > 0);
        AVChatHelper.notifyRecordReceived(AVChatRecordDb.loadRecord(chatId), true); // the stored message is updated
        assertEquals(unread, unread());
    }

    @Test
    public void unansweredCallTimesOutAfter45Seconds() {
        long chatId = call();
        // Keep-calling notices go out every 5 s: at 5, 10, ..., 40 s that makes 8 within 44 s, and
        // no timeout has fired yet.
        later(Duration.ofSeconds(44));
        assertTrue(!seen.contains("timeout:" + chatId));
        assertEquals(8, java.util.Collections.frequency(AVChatServer.keepCallingNotices, chatId)); // every 5 s while ringing
        // One more second reaches 45 s, where the timeout fires and the current chat is cleared.
        later(Duration.ofSeconds(1));
        assertTrue(seen.contains("timeout:" + chatId));
        assertEquals(0, manager.getCurrentChatId());
    }

    @Test
    public void roomCreatedJoined_otherMemberMappedToAccount_left() throws Exception {
        Result<AVChatChannelInfo> create = new Result<>();
        manager.createRoom("avchat-test-room", null, create);
        idle();
        assertTrue(create.success);
        Result<AVChatChannelInfo> again = new Result<>();
        // A second create with the same name must fail with NAME_TAKEN.
        manager.createRoom("avchat-test-room", null, again);
        idle();
        assertEquals(Integer.valueOf(AVChatServer.NAME_TAKEN), again.failed);

        Result<AVChatData> join = new Result<>();
        manager.joinRoom2("avchat-test-room", AVChatType.AUDIO, join);
        idle();
        assertTrue(join.success);
        await(() -> seen.contains("onJoinedChannel:200"), seen);

        assertTrue(phone.joinRoom("avchat-test-room"));
        // Each poll also advances the clock by 100 ms, so delayed main-looper work can run while
        // waiting for the member to appear.
        await(() -> {
            later(Duration.ofMillis(100));
            return seen.contains("onUserJoined:student1");
        }, seen);
        // The joined member's uid must map back to the uid that AVChatServer assigns to student1.
        assertEquals(Long.valueOf(AVChatServer.uidOf("student1")), manager.getUidByAccount("student1"));

        Result<Void> leave = new Result<>();
        manager.leaveRoom2("avchat-test-room", leave);
        idle();
        assertTrue(leave.success);
        assertEquals(0, manager.getCurrentChatId());
    }

    @Test
    public void roomJoinFailingInTheEngineLeavesNoChat() {
        manager.createRoom("avchat-engine-room", null, new Result<>());
        Result<AVChatData> join = new Result<>();
        manager.joinRoom2("avchat-engine-room", AVChatType.AUDIO, join);
        // Disabling before idle() means the server's join answer arrives with no engine. The join
        // fails with -1 and leaves no current chat. The second join after re-enabling then shows
        // that no state was left behind.
        manager.disableRtc(); // the engine is gone when the server's answer arrives
        idle();
        assertEquals(Integer.valueOf(-1), join.failed);
        assertEquals(0, manager.getCurrentChatId());
        assertTrue(manager.enableRtc());
        Result<AVChatData> again = new Result<>();
        manager.joinRoom2("avchat-engine-room", AVChatType.AUDIO, again);
        idle();
        // If the second join fails, the message prints its failure code.
        assertTrue(String.valueOf(again.failed), again.success);
        manager.leaveRoom2("avchat-engine-room", null);
        idle();
    }

    @Test
    public void netDetectReportsEachResult_uploadsAtMostOnceIn20Minutes() throws Exception {
        // Port 0 picks a free loopback port. The handler answers 200 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        AVChatNetDetector.setCustomNetDetectServer("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // netDetectReports is static and shared across tests, so the count is taken as a
            // baseline before detecting.
            int uploads = AVChatServer.netDetectReports.size();
            List<Integer> codes = new CopyOnWriteArrayList<>();
            AVChatNetDetector.startNetDetect(-1, (id, code, loss, rttMax, rttMin, rttAvg, mdev, info) -> codes.add(code));
            await(() -> codes.size() == 1, codes);
            // Both detections must report code 200, but the second falls within 20 minutes of the
            // first, so only one upload is added.
            AVChatNetDetector.startNetDetect(-1, (id, code, loss, rttMax, rttMin, rttAvg, mdev, info) -> codes.add(code));
            await(() -> codes.size() == 2, codes);
            assertEquals(Arrays.asList(200, 200), codes);
            assertEquals(uploads + 1, AVChatServer.netDetectReports.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cameraCapturerWrapperDrivesThePreview() {
        AVChatCameraCapturer capturer = AVChatVideoCapturerFactory.createCameraCapturer(false);
        assertTrue(manager.enableVideo());
        assertTrue(manager.setupVideoCapturer(capturer));
        assertTrue(manager.startVideoPreview());
        assertTrue(manager.stopVideoPreview());
    }

    @Test
    public void callWhileSignedOutFails() {
        // Signing out first makes the call fail with NOT_SIGNED_IN and leaves no chat id behind.
        NIMClient.getService(AuthService.class).logout();
        idle();
        Result<AVChatData> call = new Result<>();
        manager.call2("student1", AVChatType.AUDIO, null, call);
        idle();
        assertEquals(Integer.valueOf(AVChatServer.NOT_SIGNED_IN), call.failed);
        assertEquals(0, manager.getCurrentChatId());
    }
}
