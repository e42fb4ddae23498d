package imserver;

// Stand-in part: the "other phone" of real-time sessions — another account that starts, answers, joins and leaves
// RTS sessions with the app. Its signalling goes through RtsServer to the app's observers; its data tunnel is a
// second RtsEngineImpl on the relay, its audio tunnel a second engine instance.

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.rts.RTSSessionInfo;
import com.netease.nimlib.rts.internal.RtsConnectParams;
import com.netease.nimlib.rts.internal.RtsEngine;
import com.netease.nimlib.rts.internal.RtsEngineImpl;
import com.netease.nimlib.rts.internal.RtsEngineListener;
import com.netease.nimlib.rts.net.protocol.model.tunnel.TunnelConfig;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RtsPhone {

    public final String account;

    public final long uid;

    /**
     * What this phone saw, in order: "incoming[:extra]", "CALLEE_ACK_AGREE", "CALLEE_ACK_REJECT", "PEER_HANG_UP",
     * "control:TEXT"; from its data tunnel "auth:CODE", "join:ACCOUNT", "leave:ACCOUNT", "disconnect";
     * from its audio tunnel "audio:joined:CODE", "audio:userJoined:UID", "audio:userLeave:UID", "audio:established".
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    /** Tunnel data received, as "ACCOUNT:text" (UTF-8). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private RtsServer.Channel channel;

    private RtsEngine data;

    private IRtcEngine audio;

    /** Comes online as this account of stubs/data. */
    public RtsPhone(String account) {
        this.account = account;
        this.uid = AVChatServer.uidOf(account);
        if (uid < 0) {
            throw new IllegalArgumentException("unknown account " + account);
        }
        RtsServer.phones.put(account, this);
    }

    /** The session this phone is in or is asked into, 0 when none. */
    public long channelId() {
        return channel == null ? 0 : channel.id;
    }

    /** Starts a one-to-one session with an account (the app when it is the one signed in). Returns the channel id, 0 for an unknown account. */
    public long start(String callee, String extra, RTSTunnelType... types) {
        RTSNotifyOption option = new RTSNotifyOption();
        option.extendMessage = extra;
        channel = RtsServer.start(account, callee, Arrays.asList(types), option);
        return channelId();
    }

    /** Accepts the session it is asked into and opens its tunnels. */
    public boolean accept() {
        if (channel == null || !RtsServer.answer(channel.id, account, true)) {
            return false;
        }
        openTunnels();
        return true;
    }

    public boolean reject() {
        return channel != null && RtsServer.answer(channel.id, account, false);
    }

    public boolean hangUp() {
        boolean ok = channel != null && RtsServer.hangUp(channel.id, account);
        leaveTunnels();
        return ok;
    }

    public boolean sendControl(String command) {
        return channel != null && RtsServer.control(channel.id, account, command);
    }

    /** Sends text on the data tunnel to one account, or to all others when null. */
    public boolean send(String to, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return data != null && data.sendData(bytes, bytes.length, to == null ? 0 : AVChatServer.uidOf(to));
    }

    /** Creates a named multi-user session. */
    public boolean create(String name) {
        return RtsServer.create(name);
    }

    /** Joins a named multi-user session and opens its data tunnel. */
    public boolean join(String name) {
        if (RtsServer.join(name, account) == null) {
            return false;
        }
        channel = RtsServer.channels.get(RtsServer.names.get(name));
        openTunnels();
        return true;
    }

    /** Leaves the multi-user session (its tunnel closes). */
    public void leave() {
        leaveTunnels();
    }

    void onIncoming(RtsServer.Channel channel, String extra) {
        this.channel = channel;
        events.add(extra == null ? "incoming" : "incoming:" + extra);
    }

    void onEvent(RtsServer.Channel channel, RTSCommonEvent event) {
        switch (event.getEvent()) {
            case CALLEE_ACK_AGREE:
                events.add(event.getEvent().name());
                openTunnels();
                break;
            case CALLEE_ACK_REJECT:
            case PEER_HANG_UP:
                events.add(event.getEvent().name());
                leaveTunnels();
                break;
            case CONTROL_NOTIFICATION:
                events.add("control:" + ((RTSControlEvent) event).getCommandInfo());
                break;
            default:
                break;
        }
    }

    private void openTunnels() {
        leaveTunnels();
        RTSSessionInfo info = channel.infoFor(account);
        TunnelConfig config = info.getTunnel(RTSTunnelType.DATA);
        if (config != null) {
            data = new RtsEngineImpl(SdkContext.getContext(), dataListener, null);
            RtsConnectParams params = new RtsConnectParams();
            params.userId = Long.toString(uid);
            params.serverAddress = config.getProxyAddress();
            params.token = config.getToken();
            params.channelId = channel.id;
            data.start(params);
        }
        if (info.getTunnel(RTSTunnelType.AUDIO) != null) {
            try {
                audio = IRtcEngine.create(SdkContext.getContext(), SdkContext.getAppKey(), audioHandler, null, null);
                audio.joinChannel(OtherPhone.mediaConfig(channel.id, uid), 0);
            } catch (Exception e) {
                events.add("audio:failed");
                audio = null;
            }
        }
    }

    void leaveTunnels() {
        if (data != null) {
            data.dispose();
            data = null;
        }
        if (audio != null) {
            audio.leaveChannel();
            audio.dispose();
            audio = null;
        }
    }

    private final RtsEngineListener dataListener = new RtsEngineListener() {
        public void onConnected() {
        }

        public void onAuthResult(int code, String message) {
            events.add("auth:" + code);
        }

        public void onConnectError(int code) {
            events.add("connectError:" + code);
        }

        public void onUserJoin(long uid) {
            events.add("join:" + AVChatServer.accountOf(uid));
        }

        public void onUserLeave(long uid, int reason) {
            events.add("leave:" + AVChatServer.accountOf(uid));
        }

        public void onDisconnectServer() {
            events.add("disconnect");
        }

        public void onTunData(byte[] bytes, int length, long fromUid) {
            received.add(AVChatServer.accountOf(fromUid) + ":" + new String(bytes, 0, length, StandardCharsets.UTF_8));
        }
    };

    private final IRtcEventHandler audioHandler = OtherPhone.recorder(events, "audio:");
}
