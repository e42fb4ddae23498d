package imserver;

// Stand-in for the IM server's real-time-session (RTS) signalling: one-to-one sessions, named multi-user sessions,
// tunnel tokens and uid maps. The signed-in account (SdkContext) is the app; other accounts are RtsPhone objects.

import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.receiver.RTSBroadcastReceiver;
import com.netease.nimlib.rts.AccountMappingEvent;
import com.netease.nimlib.rts.RTSSessionInfo;
import com.netease.nimlib.rts.SessionEvent;
import com.netease.nimlib.rts.net.protocol.model.tunnel.TunnelConfig;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class RtsServer {

    static final ObserverSet<SessionEvent> eventObservers = new ObserverSet<>();

    /** One session: a one-to-one call (caller, callee) or a named multi-user session (name, members). */
    static final class Channel {
        final long id;
        final String sessionId = UUID.randomUUID().toString();
        final String name, caller, callee;
        final List<RTSTunnelType> types;
        final Map<String, Long> members = new LinkedHashMap<>();
        final Map<Long, String> tokens = new ConcurrentHashMap<>();
        boolean ringing, open = true;

        Channel(long id, String name, String caller, String callee, List<RTSTunnelType> types) {
            this.id = id;
            this.name = name;
            this.caller = caller;
            this.callee = callee;
            this.types = types;
            ringing = name == null;
            if (caller != null) {
                member(caller);
                member(callee);
            }
        }

        synchronized void member(String account) {
            long uid = AVChatServer.uidOf(account);
            members.put(account, uid);
            if (!tokens.containsKey(uid)) {
                tokens.put(uid, UUID.randomUUID().toString());
            }
        }

        synchronized List<String> others(String account) {
            List<String> list = new ArrayList<>(members.keySet());
            list.remove(account);
            return list;
        }

        /** This account's copy of the session: own uid, the account/uid map, one tunnel config per type. */
        synchronized RTSSessionInfo infoFor(String account) {
            long uid = AVChatServer.uidOf(account);
            RTSSessionInfo info = new RTSSessionInfo(id, name == null ? (account.equals(caller) ? callee : caller) : null);
            info.setSessionId(sessionId);
            info.setUserId(uid);
            info.setAccountIdMap(new HashMap<>(members));
            info.setTunnelTypes(new ArrayList<>(types));
            info.setAccountTimeMap(ringingFor(account));
            List<TunnelConfig> configs = new ArrayList<>();
            for (RTSTunnelType type : types) {
                configs.add(new TunnelConfig(type, tokens.get(uid), type == RTSTunnelType.DATA ? RtsRelay.address() : null, null));
            }
            info.addTunnels(configs);
            return info;
        }

        /** Who still rings for the caller's keep-calling (account to time): the callee while the session rings. */
        synchronized Map<String, Long> ringingFor(String account) {
            Map<String, Long> map = new HashMap<>();
            if (ringing && account.equals(caller)) {
                map.put(callee, System.currentTimeMillis());
            }
            return map;
        }
    }

    static final Map<Long, Channel> channels = new ConcurrentHashMap<>();
    static final Map<String, Long> names = new ConcurrentHashMap<>();
    static final Map<String, RtsPhone> phones = new ConcurrentHashMap<>();
    /** Channel ids of the keep-calling notices received (pushed on to the callee's other clients). */
    public static final List<Long> keepCallingNotices = new java.util.concurrent.CopyOnWriteArrayList<>();

    private static final AtomicLong nextChannelId = new AtomicLong(7_100_000_001L);

    private RtsServer() {
    }

    static String self() {
        return SdkContext.getAccount();
    }

    /** Starts a one-to-one session; the callee hears of it (the app through RTSBroadcastReceiver). Null for an unknown callee. */
    static Channel start(String caller, String callee, List<RTSTunnelType> types, RTSNotifyOption notifyOption) {
        if (AVChatServer.uidOf(callee) < 0 || types == null || types.isEmpty()) {
            return null;
        }
        final Channel channel = new Channel(nextChannelId.getAndIncrement(), null, caller, callee, types);
        channels.put(channel.id, channel);
        final String extra = notifyOption == null ? null : notifyOption.extendMessage;
        if (callee.equals(self())) {
            RTSSessionInfo info = channel.infoFor(callee);
            info.setExtra(extra);
            Context context = SdkContext.getContext();
            Intent intent = new Intent(RTSBroadcastReceiver.ACTION_INCOMING_SESSION);
            intent.setPackage(context.getPackageName());
            intent.putExtra("com.netease.nim.EXTRA.BROADCAST_MSG", info);
            context.sendBroadcast(intent);
        } else if (phones.containsKey(callee)) {
            final RtsPhone phone = phones.get(callee);
            ImServer.post(new Runnable() {
                @Override
                public void run() {
                    phone.onIncoming(channel, extra);
                }
            });
        }
        return channel;
    }

    /** The callee answers while the session rings; the caller hears the ack. False when it no longer rings. */
    static boolean answer(long channelId, String callee, boolean agree) {
        Channel channel = channels.get(channelId);
        if (channel == null || !channel.ringing || !callee.equals(channel.callee)) {
            return false;
        }
        channel.ringing = false;
        channel.open = agree;
        deliver(channel, channel.caller, new RTSCalleeAckEvent(agree ? RTSEventType.CALLEE_ACK_AGREE : RTSEventType.CALLEE_ACK_REJECT));
        return true;
    }

    static boolean hangUp(long channelId, String account) {
        Channel channel = channels.get(channelId);
        if (channel == null || channel.name != null) {
            return false;
        }
        channel.open = false;
        channel.ringing = false;
        for (String other : channel.others(account)) {
            deliver(channel, other, new RTSCommonEvent(RTSEventType.PEER_HANG_UP));
        }
        return true;
    }

    static boolean control(long channelId, String account, String command) {
        Channel channel = channels.get(channelId);
        if (channel == null || !channel.members.containsKey(account)) {
            return false;
        }
        for (String other : channel.others(account)) {
            deliver(channel, other, new RTSControlEvent(command));
        }
        return true;
    }

    static boolean create(String name) {
        synchronized (names) {
            if (names.containsKey(name)) {
                return false;
            }
            Channel channel = new Channel(nextChannelId.getAndIncrement(), name, null, null, Collections.singletonList(RTSTunnelType.DATA));
            channels.put(channel.id, channel);
            names.put(name, channel.id);
            return true;
        }
    }

    /** Joins a named session: this account's copy, or null when no session has the name. */
    static RTSSessionInfo join(String name, String account) {
        Long id = names.get(name);
        Channel channel = id == null ? null : channels.get(id);
        if (channel == null) {
            return null;
        }
        channel.member(account);
        return channel.infoFor(account);
    }

    /** The accounts of these uids, sent to the app for the sessions it is in that hold them. */
    static void mapAccounts(String name, List<Long> uids) {
        Map<String, Long> map = AVChatServer.mapUids(uids);
        if (map.isEmpty()) {
            return;
        }
        Long named = name == null ? null : names.get(name);
        for (Channel channel : channels.values()) {
            if ((named == null || named == channel.id) && channel.members.containsKey(self())) {
                eventObservers.notify(new SessionEvent(channel.id, new AccountMappingEvent(map)));
            }
        }
    }

    /** The relay's check of a tunnel login. */
    static boolean checkToken(long channelId, long uid, String token) {
        Channel channel = channels.get(channelId);
        return channel != null && channel.open && token != null && token.equals(channel.tokens.get(uid));
    }

    private static void deliver(final Channel channel, String account, final RTSCommonEvent event) {
        if (account.equals(self())) {
            eventObservers.notify(new SessionEvent(channel.id, event));
        } else if (phones.containsKey(account)) {
            final RtsPhone phone = phones.get(account);
            ImServer.post(new Runnable() {
                @Override
                public void run() {
                    phone.onEvent(channel, event);
                }
            });
        }
    }

    /** Ends every session, the other phones' tunnels and the relay (between tests). */
    public static void reset() {
        for (RtsPhone phone : phones.values()) {
            phone.leaveTunnels();
        }
        phones.clear();
        channels.clear();
        keepCallingNotices.clear();
        names.clear();
        RtsRelay.shutdown();
    }
}
