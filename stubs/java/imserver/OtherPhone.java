package imserver;

// Stand-in part: the "other phone" a test plays — another account that calls, answers and joins rooms with the app.
// Its signalling goes through AVChatServer to the app's observers; its media joins through a second engine instance.

import android.os.SystemClock;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OtherPhone {

    public final String account;

    public final long uid;

    /**
     * What this phone saw, in order: "incoming", "CALLEE_ACK_AGREE"/"CALLEE_ACK_REJECT", "hangup",
     * "control:N", and from its engine "joined:CODE", "userJoined:UID", "userLeave:UID", "established".
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    private long chatId;

    private IRtcEngine engine;

    /** Comes online as this account of stubs/data. */
    public OtherPhone(String account) {
        this.account = account;
        this.uid = AVChatServer.uidOf(account);
        if (uid < 0) {
            throw new IllegalArgumentException("unknown account " + account);
        }
        AVChatServer.phones.put(account, this);
    }

    /** The one-to-one chat this phone is in or is called to, 0 when none. */
    public long chatId() {
        return chatId;
    }

    /** Calls an account; the caller's media joins right away. Returns the chat id, or 0 with the failure code in events ("failed:CODE"). */
    public long call(String callee, AVChatType type) {
        StubFuture<AVChatDataImpl> future = new StubFuture<>();
        AVChatServer.Chat chat = AVChatServer.call(account, callee, type, future);
        if (chat == null) {
            future.setCallback(new RequestCallback<AVChatDataImpl>() {
                public void onSuccess(AVChatDataImpl data) {
                }

                public void onFailed(int code) {
                    events.add("failed:" + code);
                }

                public void onException(Throwable e) {
                }
            });
            return 0;
        }
        chatId = chat.id;
        joinMedia(chat.id, false);
        return chatId;
    }

    public int accept() {
        int code = AVChatServer.answer(chatId, account, true);
        if (code == 200) {
            joinMedia(chatId, false);
        }
        return code;
    }

    public int reject() {
        int code = AVChatServer.answer(chatId, account, false);
        chatId = 0;
        return code;
    }

    public void hangUp() {
        AVChatServer.hangUp(chatId, account);
        chatId = 0;
        leaveMedia();
    }

    public int sendControlCommand(byte command) {
        return AVChatServer.control(chatId, account, command);
    }

    /** Joins a room by name (created by the app or named in stubs/data) and its media channel; false if there is no such room. */
    public boolean joinRoom(String name) {
        long id = AVChatServer.joinRoom(name, account);
        if (id < 0) {
            return false;
        }
        joinMedia(id, true);
        return true;
    }

    /** Leaves the media channel it is in. */
    public void leaveMedia() {
        if (engine != null) {
            engine.leaveChannel();
            engine.dispose();
            engine = null;
        }
    }

    /** Goes offline. */
    public void close() {
        leaveMedia();
        AVChatServer.phones.remove(account);
    }

    // ---- pushed by the server ----

    void onIncoming(long id) {
        chatId = id;
        events.add("incoming");
    }

    void onAck(long id, AVChatEventType event) {
        events.add(event.name());
        if (event != AVChatEventType.CALLEE_ACK_AGREE) {
            chatId = 0;
            leaveMedia();
        }
    }

    void onHangUp(long id) {
        events.add("hangup");
        chatId = 0;
        leaveMedia();
    }

    void onControl(long id, byte command) {
        events.add("control:" + command);
    }

    private void joinMedia(long channel, boolean multi) {
        leaveMedia();
        try {
            engine = IRtcEngine.create(SdkContext.getContext(), SdkContext.getAppKey(), handler, false, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        RtcParameters parameters = new RtcParameters();
        parameters.setBoolean("key_session_multi_mode", multi);
        engine.setParameters(parameters);
        engine.joinChannel(mediaConfig(channel, uid), SystemClock.elapsedRealtime());
    }

    private final IRtcEventHandler handler = recorder(events, "");

    /** The join config of an other phone's engine in this channel. */
    static RtcConfig mediaConfig(long channel, long uid) {
        RtcConfig config = new RtcConfig();
        config.channel = channel;
        config.userId = uid;
        config.userType = 2;
        config.peerUserType = 2;
        config.encryptToken = Long.toString(channel).getBytes();
        return config;
    }

    /** Engine callbacks of an other phone, added to events after prefix: "joined:CODE", "userJoined:UID", "userLeave:UID", "established",
     *  and "heard:UID" once a speaker report first gives UID a level. */
    static IRtcEventHandler recorder(final List<String> events, final String prefix) {
        return (IRtcEventHandler) Proxy.newProxyInstance(IRtcEventHandler.class.getClassLoader(),
                new Class<?>[]{IRtcEventHandler.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class) {
                            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : (Object) (prefix + "recorder");
                        } else if (name.equals("onJoinedChannel")) {
                            events.add(prefix + "joined:" + args[0]);
                        } else if (name.equals("onUserJoined")) {
                            events.add(prefix + "userJoined:" + args[0]);
                        } else if (name.equals("onUserLeave")) {
                            events.add(prefix + "userLeave:" + args[0]);
                        } else if (name.equals("onCallEstablished")) {
                            events.add(prefix + "established");
                        } else if (name.equals("onReportSpeaker")) {
                            for (int i = 0; i < (Integer) args[0]; i++) {
                                String heard = prefix + "heard:" + ((long[]) args[1])[i];
                                if (((int[]) args[2])[i] > 0 && !events.contains(heard)) {
                                    events.add(heard);
                                }
                            }
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }
}
