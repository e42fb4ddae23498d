package imserver;

// Stand-in for the IM server's AV-chat signalling: calls, acks, hang-ups, control commands, rooms by name, uid maps.

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class AVChatServer {

    /** Answer to requests of a client that is not signed in. */
    public static final int NOT_SIGNED_IN = 1000;
    public static final int NOT_FOUND = 404;
    /** Answer to createChannelByName for a name already taken. */
    public static final int NAME_TAKEN = 417;

    static final ObserverSet<AVChatCalleeAckEvent> calleeAckObservers = new ObserverSet<>();
    static final ObserverSet<AVChatControlEvent> controlObservers = new ObserverSet<>();
    static final ObserverSet<AVChatCommonEvent> hangUpObservers = new ObserverSet<>();
    static final ObserverSet<AVChatOnlineAckEvent> onlineAckObservers = new ObserverSet<>();
    static final ObserverSet<Map<String, Long>> uidMappingObservers = new ObserverSet<>();

    /** Chat ids of the keep-calling notices received (pushed on to the callee's other clients). */
    public static final List<Long> keepCallingNotices = new CopyOnWriteArrayList<>();
    /** Net-detect reports uploaded by clients. */
    public static final List<String> netDetectReports = new CopyOnWriteArrayList<>();

    /** One one-to-one call. */
    static final class Chat {
        final long id;
        final String caller, callee;
        final AVChatType type;
        final long startTime = System.currentTimeMillis();
        long acceptTime;
        boolean accepted, ended;

        Chat(long id, String caller, String callee, AVChatType type) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.type = type;
        }

        String peerOf(String account) {
            return account.equals(caller) ? callee : caller;
        }
    }

    static final Map<Long, Chat> chats = new ConcurrentHashMap<>();
    /** Room name to channel id, and channel id to members (account to uid) in joining order. */
    static final Map<String, Long> rooms = new ConcurrentHashMap<>();
    static final Map<Long, Map<String, Long>> roomMembers = new ConcurrentHashMap<>();
    /** Other phones online, by account. */
    static final Map<String, OtherPhone> phones = new ConcurrentHashMap<>();

    private static final AtomicLong nextChannelId = new AtomicLong(6_100_000_001L);

    private AVChatServer() {
    }

    /** The account signed in on this client (the app), or null. */
    static String local() {
        return SdkContext.getAccount();
    }

    /** The stable uid of a user of stubs/data (10001 for the first), or -1 for an unknown account. */
    public static long uidOf(String account) {
        JSONArray users = ImServer.readData("school.json").getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            if (users.getJSONObject(i).getString("account").equals(account)) {
                return 10001 + i;
            }
        }
        return -1;
    }

    static String accountOf(long uid) {
        JSONArray users = ImServer.readData("school.json").getJSONArray("users");
        int i = (int) (uid - 10001);
        return users != null && i >= 0 && i < users.size() ? users.getJSONObject(i).getString("account") : null;
    }

    /** True when stubs/data names a room (any "roomId" value) with this name. */
    private static boolean roomInData(Object node, String name) {
        if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                if (("roomId".equals(e.getKey()) && name.equals(String.valueOf(e.getValue()))) || roomInData(e.getValue(), name)) {
                    return true;
                }
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) {
                if (roomInData(o, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The channel config sent with a chat, in the channel-info shape. */
    static String channelConfig(long channelId) {
        return "{\"code\":200,\"msg\":\"\",\"cid\":" + channelId + ",\"record\":true}";
    }

    /** The chat as the client of {@code self} receives it. */
    static AVChatDataImpl dataFor(Chat chat, String self) {
        String peer = chat.peerOf(self);
        AVChatDataImpl data = new AVChatDataImpl(chat.id, peer, chat.type, chat.startTime);
        data.setPeerUid(uidOf(self));
        Map<String, Long> map = new HashMap<>();
        map.put(peer, uidOf(peer));
        data.setUserAccountUidMap(map);
        data.setSessionName(channelConfig(chat.id));
        return data;
    }

    // ---- requests (from the app as the local account, or from an other phone) ----

    /** Starts a call; the result is the caller's chat data, or a failure code. */
    static Chat call(String caller, String callee, AVChatType type, StubFuture<AVChatDataImpl> future) {
        if (caller == null) {
            future.fail(NOT_SIGNED_IN);
            return null;
        }
        if (uidOf(callee) < 0) {
            future.fail(NOT_FOUND);
            return null;
        }
        final Chat chat = new Chat(nextChannelId.getAndIncrement(), caller, callee, type);
        chats.put(chat.id, chat);
        AVChatDataImpl data = dataFor(chat, caller);
        data.setUserList(new ArrayList<>(Collections.singletonList(callee)));
        future.success(data);
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                if (chat.ended) {
                    return;
                }
                if (chat.callee.equals(local())) {
                    AVChatDataImpl incoming = dataFor(chat, chat.callee);
                    incoming.setRecorded(true);
                    AVChatManagerImpl.SingletonHolder.instance.onIncomingCall(incoming);
                } else if (phones.containsKey(chat.callee)) {
                    phones.get(chat.callee).onIncoming(chat.id);
                }
            }
        });
        return chat;
    }

    static int answer(long chatId, String callee, boolean agree) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.ended || !chat.callee.equals(callee)) {
            return NOT_FOUND;
        }
        if (agree) {
            chat.accepted = true;
            chat.acceptTime = System.currentTimeMillis();
        } else {
            end(chat, AVChatRecordState.Rejected);
        }
        AVChatEventType event = agree ? AVChatEventType.CALLEE_ACK_AGREE : AVChatEventType.CALLEE_ACK_REJECT;
        if (chat.caller.equals(local())) {
            calleeAckObservers.notify(new AVChatCalleeAckEvent(event, dataFor(chat, chat.caller)));
        } else if (phones.containsKey(chat.caller)) {
            phones.get(chat.caller).onAck(chat.id, event);
        }
        return 200;
    }

    static void hangUp(long chatId, String from) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.ended || from == null || !(from.equals(chat.caller) || from.equals(chat.callee))) {
            return;
        }
        end(chat, chat.accepted ? AVChatRecordState.Success : from.equals(chat.caller) ? AVChatRecordState.Canceled : AVChatRecordState.Rejected);
        String peer = chat.peerOf(from);
        if (peer.equals(local())) {
            hangUpObservers.notify(new AVChatCommonEvent(chat.id, from, chat.type, AVChatEventType.PEER_HANG_UP));
        } else if (phones.containsKey(peer)) {
            phones.get(peer).onHangUp(chat.id);
        }
    }

    static int control(long chatId, String from, byte command) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.ended || from == null || !(from.equals(chat.caller) || from.equals(chat.callee))) {
            return NOT_FOUND;
        }
        String peer = chat.peerOf(from);
        if (peer.equals(local())) {
            controlObservers.notify(new AVChatControlEvent(chat.id, from, chat.type, command));
        } else if (phones.containsKey(peer)) {
            phones.get(peer).onControl(chat.id, command);
        }
        if (command == 9) {
            end(chat, AVChatRecordState.Rejected);
        }
        return 200;
    }

    /** Accounts still ringing for the chat: the callee until it answers or the chat ends. */
    static List<String> ringing(Chat chat) {
        List<String> list = new ArrayList<>();
        if (!chat.ended && !chat.accepted) {
            list.add(chat.callee);
        }
        return list;
    }

    /** Ends a chat and hands the call record to the local client when it took part. */
    private static void end(Chat chat, AVChatRecordState state) {
        chat.ended = true;
        String self = local();
        if (self == null || !(self.equals(chat.caller) || self.equals(chat.callee))) {
            return;
        }
        boolean outgoing = self.equals(chat.caller);
        if (!outgoing && state == AVChatRecordState.Canceled) {
            state = AVChatRecordState.Missed;
        }
        final JSONObject record = new JSONObject(true);
        record.put("channelId", chat.id);
        record.put("peer", chat.peerOf(self));
        record.put("outgoing", outgoing);
        record.put("type", chat.type.getValue());
        record.put("state", state.getValue());
        record.put("time", chat.startTime);
        record.put("duration", chat.accepted ? System.currentTimeMillis() - chat.acceptTime : 0);
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                AVChatHelper.notifyRecordReceived(AVChatRecord.fromJson(record.toJSONString()), true);
            }
        });
    }

    static long createRoom(String name) {
        long id = nextChannelId.getAndIncrement();
        return rooms.putIfAbsent(name, id) == null ? id : -1;
    }

    /** Joins a room by name: its channel id, or -1 when there is no such room. */
    static long joinRoom(String name, String account) {
        Long id = rooms.get(name);
        if (id == null) {
            // Unlike the server, where a room must be created before it is joined, a name that
            // appears as any roomId in school.json can be joined here, and its room is made on
            // that first join.
            if (!roomInData(ImServer.readData("school.json"), name)) {
                return -1;
            }
            rooms.putIfAbsent(name, nextChannelId.getAndIncrement());
            id = rooms.get(name);
        }
        Map<String, Long> members = roomMembers.get(id);
        if (members == null) {
            roomMembers.putIfAbsent(id, Collections.synchronizedMap(new LinkedHashMap<String, Long>()));
            members = roomMembers.get(id);
        }
        members.put(account, uidOf(account));
        return id;
    }

    static Map<String, Long> mapUids(List<Long> uids) {
        Map<String, Long> map = new HashMap<>();
        for (Long uid : uids) {
            String account = accountOf(uid);
            if (account != null) {
                map.put(account, uid);
            }
        }
        return map;
    }
}
