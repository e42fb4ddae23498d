/*
 * Manages calls as a singleton that links server-side call signalling, reached through NIMClient
 * services, to an RTC engine made by enableRtc. An outgoing call (call2), a room join (joinRoom2)
 * or an accepted incoming call (onIncomingCall, then accept2) is stored in chatInfos, becomes
 * currentChat when none is set, and joins the engine channel via joinRtcChannel. Signalling
 * observers are registered after such a success or an incoming call, and unregistered once
 * removeChatSession empties chatInfos or login is lost. Engine callbacks reach rtcEventHandler,
 * which maps engine uids to accounts before notifying the app's state observers, and defers events
 * for uids not yet mapped.
 */
package com.netease.nimlib.avchat;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.avchat.engine.AVChatCapabilities;
import com.netease.nimlib.avchat.engine.RtcConfigBuilder;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatNetDetector;
import com.netease.nimlib.sdk.avchat.AVChatRoomServerCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nimlib.storage.dir.StorageManager;
import com.netease.nimlib.storage.dir.StorageType;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.IVideoRender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Final with a private constructor, so SingletonHolder.instance is the only instance. All session,
 * uid-mapping and observer state below is shared by every caller of that instance.
 */
public final class AVChatManagerImpl extends AVChatManager {

    /**
     * The JVM initialises this holder class on the first read of instance, so the manager is built
     * then, using the SDK's application context.
     */
    public static final class SingletonHolder {
        public static final AVChatManagerImpl instance = new AVChatManagerImpl(SdkContext.getContext());
    }

    private final String TAG = "AVChatManager";

    /**
     * Bound to the main looper by the constructor. Timeouts, keep-calling runs, uid queries and
     * room-server results are all posted here, so they run on the main thread.
     */
    Handler handler;

    /**
     * The one session joined or being joined on the engine, or null when idle. getCurrentChatId
     * turns null into 0, and call2, joinRoom2 and accept2 treat any non-zero id as busy (code 9).
     */
    AVChatDataImpl currentChat;

    /**
     * Every session this manager knows, keyed by chat id, including incoming calls not yet
     * answered. When removeChatSession leaves it empty, all timeouts are cancelled and the
     * signalling observers are unregistered.
     */
    private Map<Long, AVChatDataImpl> chatInfos = new ConcurrentHashMap<>();

    /**
     * Chat ids already announced by onIncomingCall; a second delivery of the same id is ignored
     * there instead of notifying the incoming observers again.
     */
    private List<Long> pendingChatIds = new ArrayList<>();

    /**
     * Scheduled TimeoutTask runnables that have not been cancelled. Being copy-on-write, each loop
     * over it walks a snapshot, so removeTimeout can remove an entry while another loop is
     * running.
     */
    private List<TimeoutTask> timeoutTasks = new CopyOnWriteArrayList<>();

    /**
     * Outstanding outgoing call request; while non-null, call2 and joinRoom2 report busy. hangUp2
     * with chat id 0 aborts and nulls it, and the success callback drops its result when it finds
     * the field already null.
     */
    private AbortableFuture<AVChatDataImpl> callFuture;

    /**
     * Outstanding room join request; it counts as busy like callFuture. leaveRoom2 aborts it, and
     * joinRoom2's success callback drops a result that arrives after that.
     */
    private AbortableFuture<AVChatDataImpl> joinFuture;

    // rtc engine
    private IRtcEngine rtcEngine;
    // the function server the engine was given, for feedback
    private String functionServer;

    /**
     * Replaced on every joinRtcChannel call. rate reads its channel, so feedback is sent against
     * the chat id of the most recent join attempt.
     */
    private RtcConfig rtcConfig = new RtcConfig();

    /**
     * SystemClock.elapsedRealtime taken when call2, joinRoom2 or accept2 starts, and handed to the
     * engine's joinChannel together with the config.
     */
    private long startTime;

    /**
     * Read only by joinRtcChannel, which copies it into the engine config; a proxy set after
     * joining applies from the next join.
     */
    private AVChatNetworkProxy networkProxy;

    /**
     * Passed with autoSubscribe to the engine at join time, and only for multi-session chats;
     * setAutoPublish changes both only while the engine exists and no channel is joined.
     */
    private boolean autoPublish = true;

    private boolean autoSubscribe = true;

    /**
     * Set from the result of joinChannel and cleared by leaveChannel; setAutoPublish refuses
     * changes while it is true.
     */
    private boolean joined;

    /**
     * Both uid maps hold the same pairs in opposite directions. The public API takes accounts
     * while engine callbacks report uids, so both are needed; clearCurrentChatInfo empties them
     * together.
     */
    private Map<String, Long> accountToUid = new ConcurrentHashMap<>();

    private Map<Long, String> uidToAccount = new ConcurrentHashMap<>();

    /**
     * Engine uid to account for each AV recording the engine accepted, so onAVRecordingCompletion
     * can name the account. stopAVRecording leaves the entry in place; disableRtc empties the
     * whole array.
     */
    private LongSparseArray<String> recordingAccounts = new LongSparseArray<>();

    /**
     * One wrapper reused for every video frame passed to the first state observer, created on the
     * first frame. Its fields are overwritten on each call, so an observer holding on to it sees
     * later frames.
     */
    private AVChatVideoFrame videoFrame;

    /**
     * Gate for accept2 and the reject branch of hangUp2: each proceeds only if it flips this from
     * false to true. accept2 returns without calling its callback when the flip fails;
     * clearCurrentChatInfo is where it goes back to false.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    // cached server recording and live settings
    private boolean serverAudioRecord = false;

    private boolean serverVideoRecord = false;

    private boolean serverRecordSpeaker = false;

    /**
     * Sent to the engine as-is on every join; unlike the three recording flags it is not combined
     * with the builder's recording check.
     */
    private int serverRecordMode = 0;

    /**
     * Last cached live-mode setting, sent with each joinRoom2 request to the signalling service.
     */
    private boolean sessionLiveMode = false;

    // observers
    private List<Observer<AVChatData>> incomingObservers = new CopyOnWriteArrayList<>();
    /**
     * Receive the engine events forwarded by rtcEventHandler. Events from the wider
     * AVChatStateObserver interface reach only observers that implement it, and frame filters go
     * only to the first observer in the list.
     */
    private List<AVChatStateObserverLite> stateObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatOnlineAckEvent>> onlineAckObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatControlEvent>> controlObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new CopyOnWriteArrayList<>();
    /**
     * Receive the chat id of each call whose 45-second TimeoutTask fired.
     */
    private List<Observer<Long>> timeoutObservers = new CopyOnWriteArrayList<>();

    /**
     * Set when any timeout observer registers and never cleared here. Unregistering any timeout
     * observer cancels pending timeouts, but later calls keep scheduling new ones while the flag
     * stays true.
     */
    private boolean timeoutEnabled = false;

    /**
     * Engine uids that joined before their account was known. queryUidTask asks the server about
     * them, and UidMappingObserver replays onUserJoined for each one once mapped. Vector makes
     * each single add, clear or removeAll synchronized.
     */
    Vector<Long> pendingUids = new Vector<>();

    /**
     * Per engine uid, publish and subscribe callbacks waiting for that uid's account.
     * onUidMappingReceived runs and empties them, onUserJoined drops the uid's list, and every
     * join attempt or current-chat clear drops them all.
     */
    private ConcurrentHashMap<Long, ArrayList<Runnable>> pendingTasks = new ConcurrentHashMap<>();

    /**
     * Uses getMainLooper so handler work runs on the main thread whatever thread first touches the
     * singleton.
     */
    private AVChatManagerImpl(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Throws NullPointerException with the message text; String.valueOf turns a null message into
     * "null". The parameter methods use it so a missing engine fails loudly instead of being
     * ignored.
     */
    private static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    //
    // avchat service observers
    //

    private Observer<Map<String, Long>> uidMappingObserver = new UidMappingObserver(this);

    /**
     * An agree ack keeps the session and only stops its ring timer. Any other ack, such as a
     * reject, removes the session; if it is the current chat, that also clears it and leaves the
     * engine channel before the callee-ack observers are told.
     */
    private Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent ackInfo) {
            boolean agree = (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE);
            NimLog.i(TAG, (agree ? "callee agree" : "callee not agree"));

            // Needed for the agree case, where removeChatSession is not called and the 45-second
            // timer would otherwise still fire.
            removeTimeout(ackInfo.getChatId());

            if (!agree) {
                removeChatSession(ackInfo.getChatId());
            }

            notifyObservers(calleeAckObservers, ackInfo);
            NimLog.i(TAG, "received callee ack " + (agree ? "agree" : "reject"));
        }
    };

    /**
     * Another client of the same account answered, so this device drops the session whether that
     * answer was agree or reject, then tells the online-ack observers.
     */
    private Observer<AVChatOnlineAckEvent> onlineAckObserver = new Observer<AVChatOnlineAckEvent>() {
        @Override
        public void onEvent(AVChatOnlineAckEvent ackInfo) {
            removeChatSession(ackInfo.getChatId());
            notifyObservers(onlineAckObservers, ackInfo);

            NimLog.i(TAG, "received online client " + ackInfo.getClientType() + " ack " + (ackInfo.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject"));
        }
    };

    /**
     * Merges a batch into both maps; an account seen again gets its new uid, and that uid's
     * account is overwritten. ConcurrentHashMap rejects null keys and values, so every entry must
     * be non-null. Deferred tasks are then run for every mapped uid: with mapping {"a"->7} and a
     * queued publish for 7, the task finds account "a" and calls onRemotePublishVideo("a").
     */
    private void onUidMappingReceived(Map<String, Long> mapping) {
        accountToUid.putAll(mapping);
        for (String key : mapping.keySet()) {
            Long value = mapping.get(key);
            uidToAccount.put(value, key);
        }

        // Shortcut for the usual case where no event is waiting, so the uid scan is skipped.
        if (!pendingTasks.isEmpty()) {
            // Scans every mapped uid, not only this batch, so tasks for a uid mapped in an earlier
            // batch still run.
            for (Long uid : uidToAccount.keySet()) {
                ArrayList<Runnable> pendingList = pendingTasks.get(uid);
                if (pendingList != null && !pendingList.isEmpty()) {
                    for (Runnable pendingTask : pendingList) {
                        pendingTask.run();
                    }
                    // The list is emptied after running, so each deferred event is delivered once;
                    // the uid key stays in the map with an empty list.
                    pendingList.clear();
                }
            }
        }
    }

    /**
     * Acts only on statuses for which wontAutoLogin is true, which the log names a kick out.
     * Timeouts, observers and the current chat go first; the engine steps then run in order
     * (preview, video, channel, dispose), because dispose must come last. chatInfos is not
     * touched, and enableRtc is needed again before another call.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            if (status.wontAutoLogin()) {
                NimLog.i(TAG, "received kick out");
                NimLog.e(TAG, "force interrupted!!");

                // de init
                removeAllTimeouts();
                registerRemoteObservers(false);
                clearCurrentChatInfo();

                NimLog.i(TAG, "leaveAndDestroyRtc");
                // Any engine exception here is logged and skips the remaining steps of the
                // teardown.
                try {
                    stopVideoPreview();
                    disableVideo();
                    leaveChannel();
                    disableRtc();
                } catch (Exception e) {
                    NimLog.w(TAG, "leaveAndDestroyRtc ex: " + e.getMessage());
                }
            }
        }
    };

    /**
     * The remote side hung up: the session is removed, leaving the engine channel if it was
     * current, before the hang-up observers run.
     */
    private Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent info) {
            removeChatSession(info.getChatId());
            notifyObservers(hangUpObservers, info);
            NimLog.i(TAG, "received hang up notification");
        }
    };

    /**
     * Command 9 is handled as busy: it is turned into a CALLEE_ACK_BUSY ack for the callee-ack
     * observers, built from the event's chat id, account and chat type. Every other command goes
     * unchanged to the control observers.
     */
    private Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent info) {
            NimLog.i(TAG, "received control notification " + info.getControlCommand());
            if (info.getControlCommand() == 9) {
                // 忙
                for (Observer<AVChatCalleeAckEvent> observer : calleeAckObservers) {
                    // The observers are called before the session is removed, so during these
                    // callbacks getCurrentChatId still returns the busy chat's id if it was
                    // current.
                    observer.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY,
                            new AVChatDataImpl(info.getChatId(), info.getAccount(), info.getChatType())));
                }

                removeChatSession(info.getChatId());

                NimLog.i(TAG, " callee busy");

            } else {
                notifyObservers(controlObservers, info);
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void removeAllTimeouts() {
        // Cancels every scheduled TimeoutTask and forgets all of them. Called when a timeout
        // observer unregisters, when login is lost, and when chatInfos becomes empty.
        NimLog.i(TAG, "remove all timeout");
        for (TimeoutTask task : timeoutTasks) {
            handler.removeCallbacks(task);
        }
        timeoutTasks.clear();
    }

    /**
     * Posted 45 s after an outgoing call joins or an incoming call arrives, and only while
     * timeoutEnabled is set. removeTimeout cancels it on any ack, on accept2 and on session
     * removal. When it runs, removeChatSession also takes it out of timeoutTasks.
     */
    private class TimeoutTask implements Runnable {

        private long chatId;

        TimeoutTask(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public void run() {
            NimLog.i(TAG, "notify timeout [" + chatId + "]");

            removeChatSession(chatId);
            notifyObservers(timeoutObservers, chatId);
        }
    }

    /**
     * Order matters: the timer is cancelled and the map entry removed first, then the current chat
     * is cleared and the channel left, then the empty-map cleanup runs. Example: incoming call 100
     * times out during call 50; 100 is dropped, 50 stays current and joined, and because chatInfos
     * still holds 50 the observers stay registered.
     */
    private void removeChatSession(long chatId) {
        NimLog.i(TAG, "remove session " + chatId);

        removeTimeout(chatId);

        // remove chat info
        NimLog.i(TAG, "remove chat info " + chatId);
        chatInfos.remove(chatId);
        // Also true when no chat is current, such as an unanswered incoming call rejected while
        // idle. The clear then also resets requestInFlight, and leaveChannel only logs if the
        // engine is gone.
        if (currentChat == null || currentChat.getChatId() == chatId) {
            clearCurrentChatInfo();
            leaveChannel();
        }

        // Last session gone: nothing can need the remaining timers or signalling notifications, so
        // both are dropped.
        if (chatInfos.isEmpty()) {
            NimLog.i(TAG, "pending chat info is empty!");
            removeAllTimeouts();
            registerRemoteObservers(false);
        }
    }

    @Override
    public AVChatNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    /**
     * Only stored; joinRtcChannel reads it at the next join.
     */
    @Override
    public void setNetworkProxy(AVChatNetworkProxy proxy) {
        networkProxy = proxy;
    }

    /**
     * Wraps one key and value in a new parameter set. The five recording and live keys are cached
     * whatever happens, and the set is pushed to the engine only if one exists; without an engine,
     * any other key is dropped.
     */
    private <T> void applyParameter(AVChatParameters.Key<T> key, T value) {
        AVChatParameters parameters = new AVChatParameters();
        parameters.set(key, value);

        cacheParameters(parameters);

        if (rtcEngine != null) {
            rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    /**
     * Only keys present in the set update the cache, so a partial set leaves the other cached
     * values unchanged. Presence is tested on the raw engine parameters by key string, and the
     * values are read back through the typed AVChatParameters constants. joinRtcChannel and
     * joinRoom2 read the cached values.
     */
    private void cacheParameters(AVChatParameters parameters) {
        RtcParameters rtcParameters = parameters.getRawParameters();
        if (rtcParameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_record_speaker")) {
            serverRecordSpeaker = parameters.getBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rtcParameters.containsKey("key_server_record_mode")) {
            serverRecordMode = parameters.getInteger(AVChatParameters.KEY_SERVER_RECORD_MODE);
        }
        if (rtcParameters.containsKey("key_session_live_mode")) {
            sessionLiveMode = parameters.getBoolean(AVChatParameters.KEY_SESSION_LIVE_MODE);
        }
    }

    /**
     * Reports a feature name to the engine as a parameter pair whose second element is "none".
     * Null or empty names are skipped, and through applyParameter nothing is sent while the engine
     * is absent.
     */
    private void sendFeatureStatistics(final String feature) {
        if (TextUtils.isEmpty(feature)) {
            return;
        }

        applyParameter(AVChatParameters.Key.createSpecializedKey("key_sdk_feature_statistics"), Pair.create(feature, "none"));
    }

    //
    // register remote observers
    //

    private void registerRemoteObservers(boolean flag) {
        // Registers (true) or unregisters (false) six observers on the signalling and auth
        // services in one step. True is passed after each successful call or room join and for
        // every incoming call; false when chatInfos empties or login is lost.
        NimLog.i(TAG, "register remote observer " + flag);
        NIMClient.getService(AVChatObserver.class).observeCalleeAckNotification(calleeAckObserver, flag);
        NIMClient.getService(AVChatObserver.class).observeHangUpNotification(hangUpObserver, flag);
        NIMClient.getService(AVChatObserver.class).observeControlNotification(controlObserver, flag);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, flag);
        NIMClient.getService(AVChatObserver.class).observeUserAccountUidMappingNotification(uidMappingObserver, flag);
        NIMClient.getService(AVChatObserver.class).observeOnlineAckNotification(onlineAckObserver, flag);
    }

    /**
     * Null list or observer is ignored. List.add accepts duplicates, so an observer registered
     * twice is notified twice; remove takes out one occurrence at a time.
     */
    private static <T> void updateObserverList(List<Observer<T>> list, Observer<T> o, boolean register) {
        if (list == null || o == null) {
            return;
        }

        if (register) {
            list.add(o);
        } else {
            list.remove(o);
        }
    }

    //
    // session listeners
    //

    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> callback, boolean register) {
        // Each observe method logs the observer and calling thread, then updates its list through
        // updateObserverList; a null observer is ignored.
        NimLog.i(TAG, "observeHangUpNotification->" + callback + "#" + register + threadTag());

        updateObserverList(hangUpObservers, callback, register);
    }

    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> callback, boolean register) {
        NimLog.i(TAG, "observeCalleeAckNotification->" + callback + "#" + register + threadTag());

        updateObserverList(calleeAckObservers, callback, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> callback, boolean register) {
        NimLog.i(TAG, "observeControlNotification->" + callback + "#" + register + threadTag());

        updateObserverList(controlObservers, callback, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> callback, boolean register) {
        NimLog.i(TAG, "observeOnlineAckNotification->" + callback + "#" + register + threadTag());

        updateObserverList(onlineAckObservers, callback, register);
    }

    @Override
    public void observeIncomingCall(Observer<AVChatData> callback, boolean register) {
        NimLog.i(TAG, "observeIncomingCall->" + callback + "#" + register + threadTag());

        updateObserverList(incomingObservers, callback, register);
    }

    /**
     * Handled inline because stateObservers holds AVChatStateObserverLite rather than Observer
     * instances, so updateObserverList cannot take it; null is ignored and duplicates are kept.
     */
    @Override
    public void observeAVChatState(AVChatStateObserverLite callback, boolean register) {
        NimLog.i(TAG, "observeAVChatState->" + callback + "#" + register + threadTag());

        if (callback == null) {
            return;
        }

        if (register) {
            stateObservers.add(callback);
        } else {
            stateObservers.remove(callback);
        }
    }

    @Override
    public void observeTimeoutNotification(Observer<Long> callback, boolean register) {
        // Besides updating the list, registering turns on timeout scheduling for future calls,
        // while unregistering cancels the timers of calls already in progress.
        NimLog.i(TAG, "observeTimeoutNotification->" + callback + "#" + register + threadTag());

        updateObserverList(timeoutObservers, callback, register);
        if (register) {
            timeoutEnabled = true;
        } else {
            removeAllTimeouts();
        }
    }

    //
    // sdk life cycle
    //

    @Override
    public boolean enableRtc() {
        // Defaults to relative 1, compatible mode off and no explicit addresses, so the addresses
        // come from RtcPrivatizationConfig.
        return enableRtc(1, false, null);
    }

    @Override
    public boolean enableRtc(int relative) {
        return enableRtc(relative, false, null);
    }

    @Override
    public boolean enableRtc(int relative, boolean compatibleMode) {
        return enableRtc(relative, compatibleMode, null);
    }

    @Override
    public boolean enableRtc(AVChatServerAddresses addresses) {
        return enableRtc(1, false, addresses);
    }

    /**
     * Creates the engine once and returns whether one exists. An existing engine is kept, so new
     * addresses or a new compatible mode take effect only after disableRtc. A missing context, or
     * an exception from the creation steps, is logged and yields false.
     */
    @Override
    public boolean enableRtc(int relative, boolean compatibleMode, AVChatServerAddresses addresses) {
        NimLog.i(TAG, "enableRtc " + threadTag());

        if (rtcEngine != null) {
            NimLog.w(TAG, "rtc engine is already enabled!!!");
            // Always true here; the existing engine is reported as enabled.
            return rtcEngine != null;
        }

        Context context = SdkContext.getContext();
        if (context == null) {
            NimLog.w(TAG, "enable rtc error: applicationContext is null!!");
            // Always false here, since no engine exists on this path.
            return rtcEngine != null;
        }

        try {
            String appKey = SdkContext.getAppKey();
            String logPath = StorageManager.getInstance().getDirectory(StorageType.TYPE_LOG);
            RtcServerAddresses engineAddresses = null;
            // Explicit addresses are copied field by field into the engine's own address type;
            // otherwise RtcPrivatizationConfig supplies them from the context, possibly as null.
            if (addresses != null) {
                engineAddresses = new RtcServerAddresses();
                engineAddresses.compatServer = addresses.compatServer;
                engineAddresses.functionServer = addresses.functionServer;
                engineAddresses.netDetectServer = addresses.netDetectServer;
                engineAddresses.roomServer = addresses.roomServer;
                engineAddresses.statisticsServer = addresses.statisticsServer;
            } else {
                engineAddresses = RtcPrivatizationConfig.getServerAddress(context);
            }
            // Null addresses leave the net detector's server setting as it was.
            if (engineAddresses != null) {
                AVChatNetDetector.setCustomNetDetectServer(engineAddresses.netDetectServer);
            }
            // Remembered so rate can send feedback to the same function server the engine was
            // created with.
            functionServer = engineAddresses != null ? engineAddresses.functionServer : null;
            // rtcEventHandler receives every later engine event.
            rtcEngine = IRtcEngine.create(context, appKey, rtcEventHandler, compatibleMode, logPath, engineAddresses);
        } catch (Exception e) {
            NimLog.e(TAG, "rtc engine create throw exception, e=" + e.getMessage());
        }

        return rtcEngine != null;
    }

    @Override
    public boolean disableRtc() {
        // Disposes the engine and always returns true afterwards. It neither leaves the channel
        // nor clears the current chat, so callers do that first, as the logout path does. Clearing
        // recordingAccounts means recording completions reported after this are dropped.
        NimLog.i(TAG, "disable rtc " + threadTag());

        if (rtcEngine == null) {
            NimLog.w(TAG, "rtc engine is already disabled!!!");
        } else {
            rtcEngine.dispose();
            rtcEngine = null;
        }

        recordingAccounts.clear();

        return rtcEngine == null;
    }

    //
    // channel create and joins
    //

    private boolean joinRtcChannel() {
        // Needs an engine and currentChat, which every caller sets first. Returns true only when
        // the engine's joinChannel returns 0; on false, currentChat stays set and the caller
        // removes the session.
        NimLog.i(TAG, "join channel " + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "join channel error, rtc engine is null");
            return false;
        }

        if (currentChat == null) {
            NimLog.e(TAG, "join channel error, chat info is null");
            return false;
        }

        // setup chat settings
        boolean ret;
        // The builder receives the session name and notify text; its isRecordingEnabled, read
        // after both are set, gates the three server recording flags below.
        RtcConfigBuilder builder = new RtcConfigBuilder();
        builder.setConfigValue(currentChat.getSessionName());
        builder.setConfigValue(currentChat.getNotifyText());
        rtcConfig = builder.build();
        rtcConfig.userId = currentChat.getPeerUid();
        rtcConfig.channel = currentChat.getChatId();
        rtcConfig.userType = 2;
        rtcConfig.peerUserType = 2;
        // The token is the decimal chat id as bytes in the platform default charset; chat id 12345
        // gives the five bytes of "12345".
        rtcConfig.encryptToken = Long.toString(currentChat.getChatId()).getBytes();
        rtcConfig.encrypt_type = 0;

        // set parameters
        RtcParameters parameters = new RtcParameters();
        // Parameters are set before joinChannel so they apply to this join; if setting them
        // throws, that is only logged and the join still goes ahead.
        parameters.setBoolean("key_session_multi_mode", currentChat.isMultiSession());
        // Each cached flag is ANDed with the builder result: serverAudioRecord true but recording
        // disabled by the builder sends false.
        parameters.setBoolean("key_server_audio_record", serverAudioRecord && builder.isRecordingEnabled());
        parameters.setBoolean("key_server_video_record", serverVideoRecord && builder.isRecordingEnabled());
        parameters.setBoolean("key_server_record_speaker", serverRecordSpeaker && builder.isRecordingEnabled());
        parameters.setInteger("key_server_record_mode", serverRecordMode);

        try {
            rtcEngine.setParameters(parameters);
        } catch (Exception e) {
            NimLog.e(TAG, "join channel, set parameters exception: " + e.getMessage());
        }

        // network proxy
        if (networkProxy != null) {
            // The proxy is copied into the config just built; with no proxy set, the config has
            // none.
            RtcNetworkProxy rtcNetworkProxy = new RtcNetworkProxy();
            rtcNetworkProxy.scheme = networkProxy.scheme;
            rtcNetworkProxy.userName = networkProxy.userName;
            rtcNetworkProxy.userPassword = networkProxy.userPassword;
            rtcNetworkProxy.host = networkProxy.host;
            rtcNetworkProxy.port = networkProxy.port;
            rtcConfig.networkProxy = rtcNetworkProxy;
        }

        // Auto publish and subscribe apply only to multi-session chats; one-to-one calls use the
        // engine's own behaviour.
        if (currentChat.isMultiSession()) {
            rtcEngine.setAutoPublish(autoPublish, autoSubscribe);
        }

        try {
            // joined follows the engine result. An IllegalArgumentException counts as failure and
            // leaves joined unchanged; any other exception reaches the caller.
            ret = rtcEngine.joinChannel(rtcConfig, startTime) == 0;
            joined = ret;
        } catch (IllegalArgumentException e) {
            ret = false;
            NimLog.e(TAG, "join channel exception: " + e.getMessage());
        }

        if (ret) {
            NimLog.i(TAG, "join  channel success, " + currentChat.toString());
        } else {
            NimLog.e(TAG, "join channel failed!!");
        }

        // Runs after every join attempt, whatever the result, so events deferred for uids of an
        // earlier channel are never replayed into this one.
        pendingTasks.clear();

        return ret;
    }

    private void leaveChannel() {
        // Clears joined even when the engine returns non-zero, so setAutoPublish works again;
        // currentChat and chatInfos are left to the caller.
        NimLog.i(TAG, "leave channel " + threadTag());

        if (rtcEngine != null) {
            boolean ret = (rtcEngine.leaveChannel() == 0);
            joined = false;
            NimLog.i(TAG, "leave channel " + ret);
        } else {
            NimLog.w(TAG, "leave channel error, rtc engine is null!!");
        }
    }

    private void clearCurrentChatInfo() {
        // Stops keep-calling and uid queries, empties the uid maps, pending uids and deferred
        // events, drops the current chat and reopens the requestInFlight gate. It does not leave
        // the engine channel; removeChatSession pairs it with leaveChannel.
        NimLog.i(TAG, "remove current chat info");

        if (keepCallingTask != null) {
            handler.removeCallbacks(keepCallingTask);
        }
        if (queryUidTask != null) {
            handler.removeCallbacks(queryUidTask);
        }

        pendingUids.clear();
        accountToUid.clear();
        uidToAccount.clear();

        pendingTasks.clear();

        currentChat = null;
        requestInFlight.set(false);
    }

    // returns whether a current chat exists, logging the given message otherwise
    boolean checkCurrentChat(String errorMessage) {
        // KeepCallingCallback uses this to stop once the call has ended before the server
        // answered.
        boolean valid = currentChat != null;
        if (!valid) {
            notifyFailed(null, -1);
            NimLog.e(TAG, errorMessage);
        }
        return valid;
    }

    //
    // utilities
    //

    private static String threadTag() {
        // Appended to log lines to show the calling thread, for example " @[name=main, id=1]".
        return " @[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    private void removeTimeout(long chatId) {
        // Cancels only the first task found for the chat id; an unknown id does nothing.
        NimLog.i(TAG, "remove timeout: " + chatId);

        TimeoutTask task = null;
        for (TimeoutTask _task : timeoutTasks) {
            if (_task.chatId == chatId) {
                task = _task;
                break;
            }
        }
        if (task != null) {
            timeoutTasks.remove(task);
            handler.removeCallbacks(task);
        }
    }

    /**
     * The three notify helpers accept a null callback, so every public method may be called
     * without one.
     */
    private static <T> void notifyFailed(AVChatCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    private static <T> void notifySuccess(AVChatCallback<T> callback, T ret) {
        if (callback != null) {
            callback.onSuccess(ret);
        }
    }

    private static <T> void notifyException(AVChatCallback<T> callback, Throwable e) {
        if (callback != null) {
            callback.onException(e);
        }
    }

    /**
     * Observers run synchronously on the calling thread, in registration order; an exception from
     * one stops the rest from being called.
     */
    private static <T> void notifyObservers(List<Observer<T>> callbacks, T value) {
        if (callbacks == null || callbacks.isEmpty()) {
            return;
        }

        for (Observer<T> callback : callbacks) {
            callback.onEvent(value);
        }
    }

    /**
     * **************************** keep calling ******************************
     */

    private void sendKeepCallingStart() {
        // Schedules the first keep-calling run 5 s after an outgoing call joins, and only when the
        // call has a non-empty user list. currentChat must be set, as it is right after a
        // successful join.
        if (currentChat.getUserList() != null && currentChat.getUserList().size() > 0) {
            handler.postDelayed(keepCallingTask, 5000);
        }
    }

    /**
     * Removing its own pending copies before sending keeps at most one run queued; the response
     * callback schedules the next one.
     */
    Runnable keepCallingTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(keepCallingTask);
            sendKeepCallingNotify();
        }
    };

    private void sendKeepCallingNotify() {
        // The loop ends quietly once there is no current chat or its user list is empty.
        AVChatDataImpl data = this.currentChat;
        if (data == null) {
            return;
        }

        if (data.getUserList() == null || data.getUserList().isEmpty()) {
            return;
        }

        // KeepCallingCallback decides whether to post another run 5 s later.
        NIMClient.getService(AVChatService.class).sendKeepCallingNotifyToIOS(data).setCallback(new KeepCallingCallback(this));
    }

    /**
     * Holds the manager weakly so a pending request does not keep it reachable. Success while
     * accounts still ring, and most failures, post the next keep-calling run 5 s later. Code 404
     * and exceptions end the loop.
     */
    private static class KeepCallingCallback implements RequestCallback<KeepCallingResult> {
        private WeakReference<AVChatManagerImpl> managerRef;

        KeepCallingCallback(AVChatManagerImpl manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void onSuccess(KeepCallingResult result) {
            AVChatManagerImpl manager = managerRef.get();
            if (manager == null) {
                NimLog.e("AVChatManager", "manager is released, send keep calling ace notify failed");
                return;
            }

            // keeps notifying while the call is pending and accounts still ring; the accounts
            // still ringing become the user list
            if (manager.checkCurrentChat("current chat info is null when send keep calling notify has response")) {
                // Example: the reply lists two uids, so the user list becomes those two and the
                // next run is posted in 5 s; a later reply with no uids removes the pending run
                // and the loop ends.
                if (result.hasUids()) {
                    manager.currentChat.setUserList(result.getUidList());
                    manager.handler.postDelayed(manager.keepCallingTask, 5000);
                } else {
                    manager.handler.removeCallbacks(manager.keepCallingTask);
                }
            }
        }

        @Override
        public void onFailed(int code) {
            // Returns before anything else, so code 404 ends the loop without rescheduling.
            if (code == 404) {
                return;
            }

            AVChatManagerImpl manager = managerRef.get();
            if (manager == null) {
                NimLog.e("AVChatManager", "manager is released, send keep calling ace notify failed");
                return;
            }

            NimLog.e("AVChatManager", "send keep calling ack notify failed, code=" + code);

            // Retries even if the call has since ended; the next run then finds no current chat
            // and stops.
            manager.handler.postDelayed(manager.keepCallingTask, 5000);
        }

        /**
         * No run is scheduled here, so an exception ends the keep-calling loop.
         */
        @Override
        public void onException(Throwable exception) {
            // nothing
        }
    }

    /**
     * **************************** Call ******************************
     */


    @Override
    public void call2(String account, AVChatType callType, AVChatNotifyOption notifyOption, final AVChatCallback<AVChatData> callback) {
        // Sent before the capability, busy and engine checks, so it reaches an existing engine
        // even when the call is then refused locally.
        if (notifyOption != null && notifyOption.forceKeepCalling) {
            sendFeatureStatistics("feature_statistics_keep_calling");
        }

        NimLog.i(TAG, "call2 " + threadTag());
        // Captured before any check, so even a refused call resets the start time used by the next
        // join.
        startTime = SystemClock.elapsedRealtime();

        // Without capability 16 the call fails with code -10 before any request is made.
        if (!AVChatCapabilities.isSupported(16)) {
            notifyFailed(callback, -10);
            return;
        }

        // local busy
        if (getCurrentChatId() != 0 || callFuture != null || joinFuture != null) {
            // Busy means a current chat, a pending call or a pending join; code 9 is what the
            // other busy paths in this class report as well.
            notifyFailed(callback, 9);
            NimLog.i(TAG, "call2 busy");
            return;
        }

        // engine null
        if (rtcEngine == null) {
            // A missing engine is reported as an exception, not a failure code, so the app is told
            // to call enableRtc.
            NimLog.e(TAG, "call2 error, rtc engine is null");
            notifyException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            return;
        }

        // The future is stored before its callback is set, so hangUp2 with chat id 0 can abort the
        // request while it is still pending.
        callFuture = NIMClient.getService(AVChatService.class).call(account, callType, notifyOption, AVChatRequestConfig.getInstance().getConfig());

        callFuture.setCallback(new RequestCallback<AVChatDataImpl>() {

            @Override
            public void onSuccess(final AVChatDataImpl info) {
                String message;
                NimLog.i(TAG, "call2 onSuccess");
                // callFuture is already null when hangUp2 aborted the call; the result is logged
                // and dropped, and the callback is not told.
                if (callFuture == null) {
                    message = "User has hangup";
                } else {
                    callFuture = null;
                    if (info == null) {
                        message = "call2 onSuccess，but info is null";
                    } else {
                        chatInfos.put(info.getChatId(), info);

                        // set current chat info
                        boolean isCurrentChat = (currentChat == null);
                        if (isCurrentChat) {
                            currentChat = info;
                            // A new current chat starts with fresh uid state: earlier pending uids
                            // are dropped and the uid map from the call response is applied.
                            pendingUids.clear();
                            onUidMappingReceived(info.getUserAccountUidMap());
                        }

                        // busy
                        if (!isCurrentChat) {
                            notifyFailed(callback, 9);
                            message = "call2 failed，busy";
                        } else {
                            // Type and account are set before joining so the chat's getters return
                            // this call's values.
                            currentChat.setChatType(callType);
                            currentChat.setAccount(account);

                            boolean ret = joinRtcChannel();
                            NimLog.i(TAG, "joinChannel " + ret);

                            if (ret) {
                                // Signalling observers start only after a successful join, so acks
                                // and hang-ups for this call find a session to act on.
                                registerRemoteObservers(true);

                                sendKeepCallingStart();

                                // The timer fires after 45 000 ms unless an ack, hang-up or
                                // session removal cancels it first.
                                if (timeoutEnabled) {
                                    TimeoutTask timeoutTask = new TimeoutTask(info.getChatId());
                                    timeoutTasks.add(timeoutTask);
                                    handler.postDelayed(timeoutTask, 45 * 1000);
                                }

                                notifySuccess(callback, info);
                                message = "call success";

                            } else {
                                // Removing the session clears currentChat and leaves the channel,
                                // so the manager is idle again before the callback gets -1.
                                removeChatSession(info.getChatId());
                                notifyFailed(callback, -1);
                                message = "call startEngine failed";
                            }
                        }
                    }
                }
                NimLog.i(TAG, message);
            }

            @Override
            public void onFailed(int code) {
                // Clearing the future on failure lets a new call2 or joinRoom2 start at once.
                callFuture = null;
                notifyFailed(callback, code);
                NimLog.i(TAG, "call failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                callFuture = null;
                notifyException(callback, exception);
                NimLog.i(TAG, "call ex " + exception.getMessage());
            }
        });
    }

    /**
     * **************************** Room ******************************
     */

    @Override
    public void createRoom(String roomName, String extraMessage, final AVChatCallback<AVChatChannelInfo> callback) {
        // Only asks the server to create a named channel and passes on the result; no local state
        // changes, and joinRoom2 is still needed to enter the room.
        NimLog.i(TAG, "createRoom " + roomName + threadTag());

        if (!AVChatCapabilities.isSupported(16)) {
            notifyFailed(callback, -10);
            return;
        }

        NIMClient.getService(AVChatService.class).createChannelByName(roomName, true, extraMessage).setCallback(new RequestCallback<AVChatChannelInfoImpl>() {
            @Override
            public void onSuccess(AVChatChannelInfoImpl info) {
                notifySuccess(callback, info);
            }

            @Override
            public void onFailed(int code) {
                notifyFailed(callback, code);
            }

            @Override
            public void onException(Throwable exception) {
                notifyException(callback, exception);
            }
        });
    }

    @Override
    public void joinRoom2(final String roomId, AVChatType callType, final AVChatCallback<AVChatData> callback) {
        // Works like call2 for rooms: a named join request, then the same current-chat and join
        // steps, with no keep-calling or ring timeout.
        NimLog.i(TAG, "joinRoom2 " + roomId + threadTag());
        startTime = SystemClock.elapsedRealtime();

        if (!AVChatCapabilities.isSupported(16)) {
            notifyFailed(callback, -10);
            return;
        }

        // is busy ?
        if (getCurrentChatId() != 0 || callFuture != null || joinFuture != null) {
            notifyFailed(callback, 9);

            NimLog.i(TAG, "joinRoom2 busy");

            return;
        }

        if (rtcEngine == null) {
            NimLog.e(TAG, "joinRoom2 error, rtc engine is null");
            notifyException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            return;
        }

        // Sends the cached live-mode flag, so live mode must be set before calling this.
        joinFuture = NIMClient.getService(AVChatService.class).joinChannelByName(roomId, sessionLiveMode, AVChatRequestConfig.getInstance().getConfig());
        joinFuture.setCallback(new RequestCallback<AVChatDataImpl>() {
            @Override
            public void onSuccess(AVChatDataImpl info) {
                NimLog.i(TAG, "joinRoom2 onSuccess");
                // leaveRoom2 nulls joinFuture and clears its callback, so a result that still
                // arrives is logged and ignored.
                if (joinFuture == null) {
                    NimLog.i(TAG, "User has leave room");
                    return;
                }
                joinFuture = null;
                chatInfos.put(info.getChatId(), info);

                // current chat
                boolean isCurrentChat = (currentChat == null);
                if (isCurrentChat) {
                    // Clears pending uids and applies the response's uid map, as call2 does,
                    // before anything reads the maps.
                    currentChat = info;
                    pendingUids.clear();
                    onUidMappingReceived(info.getUserAccountUidMap());
                }

                // busy
                if (!isCurrentChat) {
                    notifyFailed(callback, 9);
                    NimLog.i(TAG, "joinRoom2 failed");
                    return;
                }

                currentChat.setChatType(callType);
                // The channel name marks the session as a room: leaveRoom2 matches on it, hangUp2
                // and accept2 refuse sessions that have one, and queryUidTask queries by it.
                currentChat.setChannelName(roomId);

                // engine
                if (joinRtcChannel()) {
                    // Unlike call2, no keep-calling or timeout is started for rooms.
                    registerRemoteObservers(true);
                    notifySuccess(callback, info);
                    NimLog.i(TAG, "joinRoom2 success");
                } else {
                    // Join failed: the session is removed, which clears currentChat and leaves the
                    // channel, before the callback gets -1.
                    removeChatSession(info.getChatId());
                    notifyFailed(callback, -1);
                    NimLog.i(TAG, "joinRoom2 failed");
                }
            }

            @Override
            public void onFailed(int code) {
                joinFuture = null;
                notifyFailed(callback, code);
                NimLog.i(TAG, "joinRoom2 failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                joinFuture = null;
                notifyException(callback, exception);
                NimLog.e(TAG, "joinRoom2 failed " + exception.getMessage());
            }
        });
    }

    @Override
    public void leaveRoom2(String roomId, final AVChatCallback<Void> callback) {
        // Null or empty room names are refused with an exception. A pending join is aborted
        // whatever name is given; the current session is then removed only if its channel name
        // equals roomId.
        NimLog.i(TAG, "leaveRoom2 " + roomId + threadTag());

        if (TextUtils.isEmpty(roomId)) {
            notifyException(callback, new RuntimeException("leave room exception, room name is null"));
            return;
        }

        if (joinFuture != null) {
            joinFuture.abort();
            // Clearing the callback after the abort keeps a late result from reaching the caller;
            // nulling the field also trips the guard in joinRoom2's callback.
            joinFuture.setCallback(null);
            joinFuture = null;
        }

        // A room whose join was just aborted never became current, so this reports "not exist" for
        // it.
        if (currentChat != null && roomId.equals(currentChat.getChannelName())) {
            removeChatSession(currentChat.getChatId());
            notifySuccess(callback, null);

        } else {
            NimLog.i(TAG, "leaveRoom " + roomId + "exception:room " + roomId + " not exist.");
            notifyException(callback, new RuntimeException("room " + roomId + " not exist."));
        }
    }

    /**
     * **************************** Hang up ******************************
     */

    @Override
    public void hangUp2(long chatId, final AVChatCallback<Void> callback) {
        // Chat id 0 stands for an outgoing call with no server reply yet. Other ids are looked up:
        // unknown ids count as already hung up, rooms are refused, and the rest are rejected or
        // hung up on the server while local state is cleared at once.
        NimLog.i(TAG, "hangUp2 " + chatId + " " + threadTag());

        if (chatId == 0) {
            // hang up before wait response(chatId == 0)
            if (callFuture != null) {
                NimLog.i(TAG, "hang up before call has response, now abort call and hang up automatically");
                // The callback is cleared before aborting, so the pending request cannot reach
                // call2's callback even if its result is already on the way.
                callFuture.setCallback(null);
                callFuture.abort();

                callFuture = null;
                notifySuccess(callback, null);

            } else {
                NimLog.i(TAG, "hang up error, Can not find call with ID 0");
                notifyException(callback, new RuntimeException("Can not find call with ID 0"));
            }

            return;
        }

        // 1. not exist
        AVChatDataImpl info = chatInfos.get(chatId);
        // A chat that is gone locally counts as already hung up, so the callback gets success
        // without a request.
        if (info == null) {
            notifySuccess(callback, null);
            NimLog.i(TAG, "hangUp2 error, chat info is null ");
            return;
        }

        // 2. meeting
        if (!TextUtils.isEmpty(info.getChannelName())) {
            // Rooms must be left with leaveRoom2; hangUp2 refuses them with an exception.
            notifyException(callback, new RuntimeException("hangUp2 error, chat is meeting "));
            NimLog.i(TAG, "hangUp2 error, chat is meeting ");
            return;
        }

        // 3. rejected
        InvocationFuture<Void> future = null;
        RequestCallback<Void> requestCallback = null;
        // Rejects only when the chat isRecorded and this call wins the requestInFlight flip;
        // otherwise, or if an accept or reject already holds the gate, it sends a plain hang-up
        // for the chat id.
        if (info.isRecorded() && requestInFlight.compareAndSet(false, true)) {
            future = NIMClient.getService(AVChatService.class).reject(info, AVChatRequestConfig.getInstance().getConfig());
            requestCallback = new TaggedRequestCallback(callback, "reject");
        } else {
            future = NIMClient.getService(AVChatService.class).hangUp(chatId);
            requestCallback = new TaggedRequestCallback(callback, "hang up");
        }

        future.setCallback(requestCallback);

        // Local cleanup does not wait for the server: the session is removed now, and the callback
        // later reports only the server's answer.
        removeChatSession(chatId);
    }

    /**
     * **************************** behavior ******************************
     */

    @Override
    public boolean enableVideo() {
        NimLog.i(TAG, "enable video " + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        // Also marks the current chat as VIDEO; with no current chat only the engine changes.
        rtcEngine.enableVideo();
        if (currentChat != null) {
            currentChat.setChatType(AVChatType.VIDEO);
        }

        return true;
    }

    @Override
    public boolean disableVideo() {
        NimLog.i(TAG, "disable video " + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        // Also marks the current chat as AUDIO; with no current chat only the engine changes.
        rtcEngine.disableVideo();
        if (currentChat != null) {
            currentChat.setChatType(AVChatType.AUDIO);
        }
        return true;
    }

    /**
     * Forwards a Void request result to an optional AVChatCallback and logs it with a tag. The
     * mute methods pass a null callback, so only the log shows their outcome; an empty tag turns
     * the logging off.
     */
    private class TaggedRequestCallback implements RequestCallback<Void> {

        private AVChatCallback<Void> callback;

        private String tag;

        TaggedRequestCallback(AVChatCallback<Void> callback, String tag) {
            this.callback = callback;

            this.tag = tag;
        }

        @Override
        public void onSuccess(Void param) {
            notifySuccess(callback, null);

            if (!TextUtils.isEmpty(tag)) {
                NimLog.i(TAG, tag + " success");
            }
        }

        @Override
        public void onFailed(int code) {
            notifyFailed(callback, code);

            if (!TextUtils.isEmpty(tag)) {
                NimLog.e(TAG, tag + " failed, code=" + code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            notifyException(callback, exception);

            if (!TextUtils.isEmpty(tag)) {
                NimLog.i(TAG, tag + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    @Override
    public void accept2(long chatId, final AVChatCallback<Void> callback) {
        // Checks in order: known chat, room (-2), busy (9), engine present (exception), then the
        // requestInFlight gate. The timer is cancelled before the checks, so even a refused accept
        // stops the ring timeout.
        NimLog.i(TAG, "accept2 " + chatId + threadTag());
        startTime = SystemClock.elapsedRealtime();

        // get chat
        final AVChatDataImpl chat = chatInfos.get(chatId);
        if (chat == null) {
            notifyFailed(callback, -1);
            NimLog.i(TAG, "accept error, chat info is null ");
            return;
        }

        // remove timeout
        removeTimeout(chatId);
        // multi chat
        if (!TextUtils.isEmpty(chat.getChannelName())) {
            notifyFailed(callback, -2);

            NimLog.i(TAG, "accept error, chat is meeting ");
            // busy
        } else if (getCurrentChatId() != 0) {

            notifyFailed(callback, 9);

            NimLog.i(TAG, "accept2 busy");
            // engine is null
        } else if (rtcEngine == null) {

            NimLog.e(TAG, "accept2 error, rtc engine is null");

            notifyException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
        } else {

            // A second accept, or an accept racing a reject, returns here without calling its
            // callback.
            if (!requestInFlight.compareAndSet(false, true)) {
                return;
            }

            NIMClient.getService(AVChatService.class).accept(chat, AVChatRequestConfig.getInstance().getConfig()).setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void param) {

                    // The chat is already in chatInfos from onIncomingCall; putting it again keeps
                    // the entry in place.
                    chatInfos.put(chat.getChatId(), chat);

                    // Anything that set currentChat while the request was pending makes this
                    // accept report busy without joining.
                    boolean isCurrentChat = (currentChat == null);

                    if (isCurrentChat) {
                        currentChat = chat;
                        pendingUids.clear();
                        onUidMappingReceived(chat.getUserAccountUidMap());
                    }

                    if (isCurrentChat) {
                        boolean ret = joinRtcChannel();
                        NimLog.i(TAG, "joinChannel " + ret);

                        if (ret) {
                            notifySuccess(callback, null);
                            NimLog.i(TAG, "accept success");
                        } else {
                            // Join failed after the server accepted; removing the session clears
                            // currentChat, leaves the channel and reopens the gate.
                            removeChatSession(chatId);
                            notifyFailed(callback, -1);
                            NimLog.i(TAG, "accept failed");
                        }
                    } else {
                        notifyFailed(callback, 9);

                        NimLog.e(TAG, "accept2 chat failed!");
                    }
                }

                @Override
                public void onFailed(int code) {
                    // A failed or thrown accept removes the whole session, including the incoming
                    // call entry.
                    removeChatSession(chatId);
                    notifyFailed(callback, code);

                    NimLog.i(TAG, "accept failed " + code);
                }

                @Override
                public void onException(Throwable exception) {
                    removeChatSession(chatId);
                    notifyException(callback, exception);

                    NimLog.i(TAG, "accept exception " + exception.getMessage());
                }
            });
        }
    }

    @Override
    public boolean setChannelProfile(int profile) {
        // As with most engine wrappers here, a return code of 0 means success and becomes true; no
        // engine gives false.
        NimLog.i(TAG, "setChannelProfile " + profile + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        return rtcEngine.setChannelProfile(profile) == 0;
    }

    @Override
    public boolean enableAudienceRole(boolean enabled) {
        NimLog.i(TAG, "enable audience role " + enabled + threadTag());

        if (rtcEngine == null) {
            return false;
        }

        // Enabling sets role 1 and disabling role 0; isAudienceRole reports true only for role 1.
        return (rtcEngine.setRole(enabled ? 1 : 0) == 0);
    }

    @Override
    public boolean isAudienceRole() {
        NimLog.i(TAG, "is audience role" + threadTag());

        return rtcEngine != null && rtcEngine.getRole() == 1;
    }

    @Override
    public boolean setExternalAudioSource(boolean enabled) {
        NimLog.i(TAG, "set external audio source " + threadTag());

        if (rtcEngine == null) {
            return false;
        }

        return (rtcEngine.setExternalAudioSource(enabled) == 0);
    }

    @Override
    public int pushExternalAudioData(byte[] data, int sampleRate, int channel, int bitDepth, int sampleCount, boolean withSyncPts) {
        if (rtcEngine == null) {
            return -1;
        }

        // The engine takes bytes per sample and a reordered argument list: a 16-bit depth becomes
        // 2, 24 becomes 3, and sampleCount moves ahead of sampleRate. Returns -1 without an
        // engine.
        return rtcEngine.pushExternalAudioData(data, sampleCount, sampleRate, channel, bitDepth / 8, withSyncPts);
    }

    /**
     * **************************** video ******************************
     */

    @Override
    public boolean setupLocalVideoRender(IVideoRender render, boolean mirror, int zOrder) {
        NimLog.i(TAG, "setup local video render" + threadTag());
        // The engine takes zOrder before mirror, the reverse of this method's parameters.
        return rtcEngine != null && rtcEngine.setupLocalVideoRenderer(render, zOrder, mirror) == 0;
    }

    @Override
    public boolean setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int zOrder) {
        // The account must be in the current chat's uid map; otherwise, or without an engine, the
        // error is logged and false returned.
        NimLog.i(TAG, "setup remote video render" + threadTag());
        String message = null;
        if (rtcEngine == null) {
            message = "setupRemoteVideoRender error: engine is null";
        } else if (getUidByAccount(account) == null) {
            message = "setupRemoteVideoRender error: find account is null";
        } else {
            return rtcEngine != null && rtcEngine.setupRemoteVideoRenderer(render, getUidByAccount(account), zOrder, mirror) == 0;
        }
        NimLog.e(TAG, message);
        return false;
    }

    @Override
    public <T> void setParameter(AVChatParameters.Key<T> key, T value) {
        NimLog.i(TAG, "set parameters " + threadTag());
        // Throws NullPointerException when no engine exists, so the value is neither cached nor
        // applied.
        checkNotNull(rtcEngine, "rtc engine is null");

        applyParameter(key, value);
    }

    @Override
    public <T> T getParameter(AVChatParameters.Key<T> key) {
        // Asks the engine only for the one key via setRequestKey; returns null if the reply lacks
        // it. Without an engine getParameters throws NullPointerException.
        AVChatParameters parameters = new AVChatParameters();
        parameters.setRequestKey(key);

        parameters = getParameters(parameters);

        if (parameters != null && parameters.containsKey(key)) {
            return parameters.get(key);
        }

        return null;
    }

    @Override
    public void setParameters(AVChatParameters parameters) {
        NimLog.i(TAG, "set parameters " + threadTag());
        // Throws without an engine; otherwise the whole set updates the cached recording and live
        // values before going to the engine.
        checkNotNull(rtcEngine, "rtc engine is null");

        cacheParameters(parameters);

        if (rtcEngine != null) {
            rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    @Override
    public AVChatParameters getParameters(AVChatParameters params) {
        NimLog.i(TAG, "get parameters " + threadTag());
        // Throws without an engine. A null request is passed on as null, and the engine's reply is
        // wrapped in a new AVChatParameters.
        checkNotNull(rtcEngine, "rtc engine is null");

        if (rtcEngine != null) {
            AVChatParameters parameters = new AVChatParameters();
            parameters.setRawParameters(rtcEngine.getParameters(params == null ? null : params.getRawParameters()));
            return parameters;
        }

        return null;
    }

    @Override
    public boolean takeSnapshot(String account) {
        // Needs a mapped account; true only means the engine accepted the request, and the picture
        // arrives later through onTakeSnapshotResult.
        NimLog.i(TAG, "take snapshot " + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "takeSnapshot # account is null");
            return false;
        }

        return rtcEngine != null && rtcEngine.takeSnapshot(uid) == 0;
    }

    @Override
    public boolean setVideoQualityStrategy(int strategy) {
        NimLog.i(TAG, "setVideoQualityStrategy " + strategy + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null!!");
            return false;
        }

        return rtcEngine.setVideoQualityStrategy(strategy) == 0;
    }

    @Override
    public boolean isLocalVideoMuted() {
        NimLog.i(TAG, "is local video muted" + threadTag());

        return rtcEngine != null && rtcEngine.localVideoStreamMuted();
    }

    @Override
    public boolean isLocalAudioMuted() {
        NimLog.i(TAG, "is local audio muted" + threadTag());

        return rtcEngine != null && rtcEngine.localAudioStreamMuted();
    }

    @Override
    public boolean isMicrophoneMute() {
        NimLog.i(TAG, "is microphone mute" + threadTag());

        return rtcEngine != null && rtcEngine.isMicrophoneMute();
    }

    /**
     * **************************** feedback ******************************
     */

    @Override
    public void rate(int score, String description) {
        // Feedback goes with the channel of the last built config, the log directory and the
        // function server remembered by enableRtc.
        FeedbackReporter.feedback(SdkContext.getContext(), rtcConfig != null ? rtcConfig.channel : 0, StorageManager.getInstance().getDirectory(StorageType.TYPE_LOG), score, description, functionServer);
    }

    /**
     * **************************** incoming call ******************************
     */

    public void onIncomingCall(AVChatDataImpl info) {
        // Entry point for incoming-call notifications. Null info or a chat id already seen is
        // ignored. The session is recorded and signalling observers started, the 45 s timer is
        // armed if enabled, then incoming observers run; currentChat stays unchanged until
        // accept2.
        NimLog.i(TAG, "notify incoming call " + threadTag());

        if (info == null) {
            NimLog.e(TAG, "chat is null!");
            return;
        }

        if (pendingChatIds.contains(info.getChatId())) {
            NimLog.i(TAG, "chat " + info.getChatId() + " is already notify");
            return;
        }

        chatInfos.put(info.getChatId(), info);
        pendingChatIds.add(info.getChatId());

        // enable remote observers
        registerRemoteObservers(true);

        final long chatId = info.getChatId();

        if (timeoutEnabled) {
            TimeoutTask timeoutTask = new TimeoutTask(chatId);
            timeoutTasks.add(timeoutTask);
            handler.postDelayed(timeoutTask, 45 * 1000);
        }

        notifyObservers(incomingObservers, info);
        NimLog.i(TAG, "received incoming call, chat info = " + info.toString());
    }

    /**
     * **************************** controls ******************************
     */

    @Override
    public void sendControlCommand(long chatId, byte controlCommand, AVChatCallback<Void> callback) {
        NimLog.i(TAG, "sendControlCommand " + chatId + "#" + controlCommand + threadTag());

        // Chat id 0 is refused with -1 before any request or statistics are sent.
        if (chatId == 0) {
            notifyFailed(callback, -1);
            NimLog.i(TAG, "sendControlCommand request failed, chatId error");
            return;
        }

        // The statistics parameter goes to the engine, if one exists, before every command.
        sendFeatureStatistics("feature_statistics_call_control");

        NIMClient.getService(AVChatService.class).sendControlCommand(chatId, controlCommand).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                notifySuccess(callback, null);
                NimLog.i(TAG, "sendControlCommand request success");
            }

            @Override
            public void onFailed(int code) {
                notifyFailed(callback, code);
                NimLog.i(TAG, "sendControlCommand request failed, code=" + code);
            }

            @Override
            public void onException(Throwable exception) {
                notifyException(callback, exception);
                NimLog.i(TAG, "sendControlCommand request throws exception, e=" + exception.getMessage());
            }
        });

        // 9: busy
        if (controlCommand == 9) {
            // Sending command 9 (busy) removes the session locally right away without waiting for
            // the server, as receiving 9 does in controlObserver.
            removeChatSession(chatId);
        }
    }

    @Override
    public void setAsMainArea(String account, final AVChatRoomServerCallback callback) {
        // Unknown accounts and a missing engine return without calling the callback. The engine's
        // result is posted to the main-thread handler before it reaches the callback.
        NimLog.i(TAG, "setAsMainArea " + account + threadTag());

        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLog.e(TAG, "setAsMainArea # account is null");
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.setAsMainArea(uid, new IRtcRoomServerHandler() {
                @Override
                public void onResult(final int code, final String result) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(code, result);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void setSpeaker(boolean enabled) {
        NimLog.i(TAG, "set speaker " + enabled + threadTag());
        if (rtcEngine == null) return;
        rtcEngine.setSpeakerphoneOn(enabled);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        NimLog.i(TAG, "set microphone mute " + mute + threadTag());
        if (rtcEngine == null) return;
        rtcEngine.setMicrophoneMute(mute);
    }

    @Override
    public Long getUidByAccount(String account) {
        // Returns null for a null account or one not in the current chat's map; the map is emptied
        // with the current chat, so between calls every account lookup fails.
        if (account == null) {
            return null;
        }

        return accountToUid.get(account);
    }

    @Override
    public int publishVideo() {
        NimLog.i(TAG, "publish video " + threadTag());

        // Returns the engine's code as-is, or -1 without an engine; unpublishVideo works the same
        // way.
        if (rtcEngine != null) {
            return rtcEngine.publishVideo();
        }

        return -1;
    }

    @Override
    public int unpublishVideo() {
        NimLog.i(TAG, "un publish video " + threadTag());

        if (rtcEngine != null) {
            return rtcEngine.unpublishVideo();
        }

        return -1;
    }

    @Override
    public long getCurrentChatId() {
        // 0 means idle; call2, joinRoom2 and accept2 rely on this for their busy checks.
        return currentChat == null ? 0 : currentChat.getChatId();
    }

    @Override
    public boolean setPlayCapturedAudioVolume(float volume) {
        NimLog.i(TAG, "set play capture audio volume " + threadTag());

        return rtcEngine != null && rtcEngine.setPlayCapturedAudioVolume(volume) == 0;
    }

    @Override
    public boolean startVideoPreview() {
        NimLog.i(TAG, "start video preview " + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        return rtcEngine.startVideoPreview() == 0;
    }

    @Override
    public boolean stopVideoPreview() {
        NimLog.i(TAG, "stop video preview " + threadTag());

        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        return rtcEngine.stopVideoPreview() == 0;
    }

    @Override
    public boolean isAllRemoteAudioMuted() {
        NimLog.i(TAG, "is all remote audio muted " + threadTag());

        // -1: all remote users
        return rtcEngine != null && rtcEngine.remoteAudioStreamMuted(-1L);
    }

    @Override
    public boolean isRemoteAudioMuted(String account) {
        NimLog.i(TAG, "is remote audio muted " + account + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "isRemoteAudioMuted # account is null");
            return false;
        }

        return rtcEngine != null && rtcEngine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean isRemoteVideoMuted(String account) {
        NimLog.i(TAG, "is remote video muted " + account + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "isRemoteVideoMuted # account is null");
            return false;
        }

        return rtcEngine != null && rtcEngine.remoteVideoStreamMuted(uid);
    }

    @Override
    public void muteLocalVideo(boolean muted) {
        // Mutes the engine stream first, then tells the peer with control command 4 (mute) or 3
        // (unmute); the result is only logged. Without an engine or a current chat nothing
        // happens.
        NimLog.i(TAG, "mute local video" + threadTag());

        if (rtcEngine == null || currentChat == null) return;

        rtcEngine.muteLocalVideoStream(muted);

        NIMClient.getService(AVChatService.class).sendControlCommand(currentChat.getChatId(), muted ? (byte) 4 : (byte) 3)
                .setCallback(new TaggedRequestCallback(null, "mute local video " + (muted ? "on" : "off")));
    }

    @Override
    public void muteLocalAudio(boolean muted) {
        // Same pattern as muteLocalVideo, using control command 2 for mute and 1 for unmute.
        NimLog.i(TAG, "mute local audio" + threadTag());

        if (rtcEngine == null || currentChat == null) return;

        rtcEngine.muteLocalAudioStream(muted);
        NIMClient.getService(AVChatService.class).sendControlCommand(currentChat.getChatId(), muted ? (byte) 2 : (byte) 1)
                .setCallback(new TaggedRequestCallback(null, "mute local audio " + (muted ? "on" : "off")));
    }

    @Override
    public void muteAllRemoteAudio(boolean muted) {
        // Uid -1 addresses every remote user at once.
        NimLog.i(TAG, "mute all remote audio " + muted + threadTag());

        if (rtcEngine != null) {
            rtcEngine.muteRemoteAudioStream(-1L, muted);
        }
    }

    @Override
    public void muteRemoteAudio(String account, boolean muted) {
        NimLog.i(TAG, "mute remote audio " + muted + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "muteRemoteAudio # account is null");
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteRemoteAudioStream(uid, muted);
        }
    }

    @Override
    public void muteRemoteVideo(String account, boolean muted) {
        NimLog.i(TAG, "mute remote video " + muted + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "muteRemoteVideo # account is null");
            return;
        }

        if (rtcEngine != null) {
            rtcEngine.muteRemoteVideoStream(uid, muted);
        }
    }

    /**
     * **************************** audio and video status ******************************
     */

    @Override
    public boolean stopPlayCapturedAudio() {
        NimLog.i(TAG, "stop play capture audio " + threadTag());

        return rtcEngine != null && rtcEngine.stopPlayCapturedAudio() == 0;
    }

    @Override
    public boolean startPlayCapturedAudio() {
        NimLog.i(TAG, "start play capture audio " + threadTag());

        return rtcEngine != null && rtcEngine.startPlayCapturedAudio() == 0;
    }

    @Override
    public boolean startAVRecording(String account) {
        // The uid to account entry is stored only when the engine accepts the start, so
        // onAVRecordingCompletion can name the account later.
        NimLog.i(TAG, "start av record" + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "startAVRecording # account is null");
            return false;
        }

        boolean ret = rtcEngine != null && rtcEngine.startAVRecording(uid) == 0;

        if (ret) {
            recordingAccounts.put(uid, account);
        }

        return ret;
    }

    @Override
    public boolean stopAVRecording(String account) {
        NimLog.i(TAG, "stop av record " + threadTag());

        Long uid = null;
        if ((uid = getUidByAccount(account)) == null) {
            NimLog.e(TAG, "stopAVRecording # account is null");
            return false;
        }

        // Leaves the recordingAccounts entry in place, so the completion callback that follows can
        // still find the account.
        return rtcEngine != null && rtcEngine.stopAVRecording(uid) == 0;
    }

    @Override
    public boolean startAudioRecording(int sampleRate) {
        NimLog.i(TAG, "start audio record" + threadTag() + " type: " + sampleRate);
        return rtcEngine != null && rtcEngine.startAudioRecording(sampleRate) == 0;
    }

    @Override
    public boolean startAudioRecording() {
        NimLog.i(TAG, "start audio record" + threadTag());
        return rtcEngine != null && rtcEngine.startAudioRecording() == 0;
    }

    @Override
    public boolean stopAudioRecording() {
        NimLog.i(TAG, "stop audio record" + threadTag());
        return rtcEngine != null && rtcEngine.stopAudioRecording() == 0;
    }

    @Override
    public boolean startAudioMixing(String filePath, boolean playback, boolean sharing, int loopback, float sendScale) {
        NimLog.i(TAG, "start audio mixing " + threadTag());
        return rtcEngine != null && rtcEngine.startAudioMixing(filePath, playback, sharing, loopback, sendScale) == 0;
    }

    @Override
    public boolean stopAudioMixing() {
        NimLog.i(TAG, "stop audio mixing" + threadTag());
        return rtcEngine != null && rtcEngine.stopAudioMixing() == 0;
    }

    @Override
    public boolean pauseAudioMixing() {
        NimLog.i(TAG, "pause audio mixing" + threadTag());
        return rtcEngine != null && rtcEngine.pauseAudioMixing() == 0;
    }

    @Override
    public boolean resumeAudioMixing() {
        NimLog.i(TAG, "resume audio mixing" + threadTag());
        return rtcEngine != null && rtcEngine.resumeAudioMixing() == 0;
    }

    @Override
    public boolean setAudioMixingSendVolume(float scale) {
        NimLog.i(TAG, "setAudioMixingSendVolume： " + scale + "  " + threadTag());
        return rtcEngine != null && rtcEngine.setAudioMixingSendVolume(scale) == 0;
    }

    @Override
    public boolean setAudioMixingPlaybackVolume(float scale) {
        NimLog.i(TAG, "setAudioMixingPlaybackVolume： " + scale + "  " + threadTag());
        return rtcEngine != null && rtcEngine.setAudioMixingPlaybackVolume(scale) == 0;
    }

    @Override
    public boolean seekAudioMixing(long offset) {
        NimLog.i(TAG, "seekAudioMixing： " + offset + "  " + threadTag());
        return rtcEngine != null && rtcEngine.seekAudioMixing(offset) == 0;
    }

    @Override
    public boolean setExternalAudioMixingStream(boolean activeMode, boolean sendAudio, boolean playback) {
        NimLog.i(TAG, "set external audio mixing stream " + threadTag());
        return rtcEngine != null && rtcEngine.setExternalAudioMixingStream(activeMode, sendAudio, playback) == 0;
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channel, int sampleCount) {
        // Like pushExternalAudioData, sampleCount moves ahead of sampleRate for the engine; no bit
        // depth is passed. Returns -1 without an engine.
        if (rtcEngine == null) {
            return -1;
        }

        return rtcEngine.pushExternalAudioMixingStream(data, sampleCount, sampleRate, channel);
    }

    @Override
    public void selectAudioDevice(int device) {
        NimLog.i(TAG, "selectAudioDevice " + device + threadTag());
        if (rtcEngine == null) return;
        rtcEngine.selectAudioDevice(device);
    }

    @Override
    public boolean speakerEnabled() {
        NimLog.i(TAG, "speaker enabled" + threadTag());
        return rtcEngine != null && rtcEngine.isSpeakerphoneOn();
    }

    @Override
    public int subscribeVideo(String account) {
        Long uid = getUidByAccount(account);

        if (uid == null) {
            NimLog.i(TAG, "subscribe video , but find account is null , account = " + account);
            return -1;
        }

        NimLog.i(TAG, "subscribe video , account = " + account + threadTag());

        if (rtcEngine != null) {
            return rtcEngine.subscribeVideo(uid);
        }

        return -1;
    }

    @Override
    public int unsubscribeVideo(String account) {
        Long uid = getUidByAccount(account);

        if (uid == null) {
            NimLog.i(TAG, "un subscribe video , but find account is null , account = " + account);
            return -1;
        }

        NimLog.i(TAG, "un subscribe video , account = " + account + threadTag());

        if (rtcEngine != null) {
            return rtcEngine.unsubscribeVideo(uid);
        }

        return -1;
    }

    @Override
    public int subscribeActiveAudio() {
        NimLog.i(TAG, "subscribe active audio" + threadTag());

        if (rtcEngine != null) {
            return rtcEngine.subscribeActiveAudio();
        }

        return -1;
    }

    @Override
    public int unsubscribeActiveAudio() {
        NimLog.i(TAG, "un subscribe active audio" + threadTag());

        if (rtcEngine != null) {
            return rtcEngine.unsubscribeActiveAudio();
        }

        return -1;
    }

    @Override
    public boolean isAutoPublishVideo() {
        if (rtcEngine != null) {
            return rtcEngine.isAutoPublishVideo();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        if (rtcEngine != null) {
            return rtcEngine.isAutoSubscribeVideo();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        if (rtcEngine != null) {
            return rtcEngine.isAutoSubscribeAudio();
        }
        return false;
    }

    @Override
    public int setAutoPublish(boolean pubVideo, boolean subVideo) {
        // Returns 0 and stores both flags only while an engine exists and no channel is joined;
        // otherwise -1. The flags take effect at the next multi-session join.
        NimLog.i(TAG, "set auto publish , pub =  " + pubVideo + ", sub = " + subVideo + threadTag());

        if (rtcEngine != null && !joined) {
            autoPublish = pubVideo;
            autoSubscribe = subVideo;
            return 0;
        }

        return -1;
    }

    @Override
    public void preloadAudioEffect(int effectId, String filePath) {
        NimLog.i(TAG, "preload audio effect" + threadTag());
        if (rtcEngine != null) {
            rtcEngine.preloadAudioEffect(effectId, filePath);
        }
    }

    @Override
    public boolean playAudioEffect(int effectId, int times, boolean local, float sendScale) {
        NimLog.i(TAG, "play audio effect" + threadTag());
        return rtcEngine != null && rtcEngine.playAudioEffect(effectId, times, local, sendScale) == 0;
    }

    @Override
    public boolean stopPlayAudioEffect(int effectId) {
        NimLog.i(TAG, "stop play audio effect" + threadTag());
        return rtcEngine != null && rtcEngine.stopPlayAudioEffect(effectId) == 0;
    }

    @Override
    public boolean setupVideoCapturer(AVChatVideoCapturer capturer) {
        // capturer must be non-null, since asVideoCapturer is called on it.
        NimLog.i(TAG, "setupVideoCapturer " + threadTag());
        if (rtcEngine == null) {
            NimLog.e(TAG, "rtc engine is null");
            return false;
        }

        return rtcEngine.setupVideoCapturer(capturer.asVideoCapturer()) == 0;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////

    IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {
        // Engine callbacks. Uid-based events are turned into accounts through uidToAccount; events
        // for unmapped uids are dropped, or for publish and subscribe results queued in
        // pendingTasks. Events only in AVChatStateObserver skip observers that implement just the
        // lite interface.
        @Override
        public void onVideoCapturerStopped() {
            // nothing
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
            // nothing
        }

        @Override
        public void onJoinedChannel(int res, String channel, String userAccount, int elapsed) {
            NimLog.i(TAG, "onJoinedChannel, res=" + res + ", elapsed=" + elapsed);
            // Any result other than 200 removes the current session before observers hear it;
            // observers always get the raw result.
            if (res != 200) {
                removeChatSession(currentChat.getChatId());
            }

            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onJoinedChannel(res, channel, userAccount, elapsed);
            }
        }

        @Override
        public void onLiveEvent(int event) {
            NimLog.e(TAG, "onLiveEvent = " + event);


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onLiveEvent(event);
            }
        }

        @Override
        public void onAudioMixingEvent(int event) {
            // Only the error and finished events get a label in the log; the event is forwarded
            // unchanged.
            NimLog.i(TAG, "onAudioMixingEvent->" + event + "#" +
                    (event == NRtcConstants.DeviceEvent.AUDIO_MIXING_ERROR ? "audio mixing error" :
                            (event == NRtcConstants.DeviceEvent.AUDIO_MIXING_FINISHED ? "audio mixing finished" : "")));


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAudioMixingEvent(event);
                }
            }
        }

        @Override
        public void onAudioMixingProgressUpdated(long current, long total) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAudioMixingProgressUpdated(current, total);
                }
            }
        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {
            NimLog.i(TAG, "onConnectionTypeChanged->" + newConnectionType);

            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onConnectionTypeChanged(newConnectionType);
            }
        }

        @Override
        public void onDeviceEvent(int code, String desc) {
            NimLog.i(TAG, "onDeviceEvent->" + code + "#" + desc);


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onDeviceEvent(code, desc);
            }
        }

        @Override
        public void onAVRecordingCompletion(long uid, String filePath) {
            NimLog.i(TAG, "onAVRecordingCompletion->uid:" + uid + "#" + "filePath:" + filePath);
            // recordingAccounts, not uidToAccount, names the account, so the completion can still
            // be reported after the uid maps are cleared; unknown uids are dropped.
            String account = recordingAccounts.get(uid);
            if (TextUtils.isEmpty(account)) {
                NimLog.e(TAG, "onAVRecordingCompletion # account is null");
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAVRecordingCompletion(account, filePath);
                }
            }
        }

        @Override
        public void onAudioRecordingCompletion(String filePath) {
            NimLog.i(TAG, "onAudioRecordingCompletion->filePath:" + filePath);


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAudioRecordingCompletion(filePath);
                }
            }
        }

        @Override
        public void onLowStorageSpaceWarning(long availableMB) {
            NimLog.i(TAG, "onLowStorageSpaceWarning->availableSize:" + availableMB);


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onLowStorageSpaceWarning(availableMB);
                }
            }
        }

        @Override
        public void onFirstVideoFrameRendered(long uid) {
            // An unmapped uid drops this event without queueing it.
            String account = uidToAccount.get(uid);

            if (!TextUtils.isEmpty(account)) {


                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onFirstVideoFrameRendered(account);
                }
            }
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            NimLog.i(TAG, "onFirstVideoFrameAvailable->" + uid);
            String account = uidToAccount.get(uid);
            if (TextUtils.isEmpty(account)) {
                NimLog.e(TAG, "onFirstVideoFrameAvailable # account is null");
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onFirstVideoFrameAvailable(account);
            }
        }

        @Override
        public void onSessionStats(SessionStats sessionStats) {
            // Converted once into the public stats type, and that one object is shared by all
            // observers.
            AVChatSessionStats stats = AVChatSessionStats.fork(sessionStats);


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onSessionStats(stats);
            }
        }

        @Override
        public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate) {
            String account = uidToAccount.get(uid);
            if (!TextUtils.isEmpty(account)) {


                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onVideoFrameResolutionChanged(account, width, height, rotate);
                }
            }
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
            String account = uidToAccount.get(uid);
            if (!TextUtils.isEmpty(account)) {


                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onVideoFpsReported(account, fps);
                }
            }
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame videoData, boolean maybeDualInput) {
            // Only the first registered state observer may filter. Frame fields are copied into
            // the shared wrapper and copied back only when it returns true, so changes made before
            // a false return are discarded. Example: an observer that rotates 640x480 into 480x640
            // and returns true changes the engine's frame size.
            AVChatStateObserverLite observer = null;

            if (!stateObservers.isEmpty()) {
                observer = stateObservers.get(0);
            }

            if (observer != null) {
                if (videoFrame == null) {
                    videoFrame = new AVChatVideoFrame();
                }
                videoFrame.data = videoData.data;
                videoFrame.dataMirror = videoData.dataMirror;
                videoFrame.dataLen = videoData.dataLen;
                videoFrame.format = videoData.format;
                videoFrame.height = videoData.height;
                videoFrame.rotation = videoData.rotation;
                videoFrame.width = videoData.width;
                videoFrame.dualInput = videoData.dualInput;

                boolean ret = observer.onVideoFrameFilter(videoFrame, maybeDualInput);
                if (ret) {
                    videoData.data = videoFrame.data;
                    videoData.dataMirror = videoFrame.dataMirror;
                    videoData.dataLen = videoFrame.dataLen;
                    videoData.format = videoFrame.format;
                    videoData.height = videoFrame.height;
                    videoData.rotation = videoFrame.rotation;
                    videoData.width = videoFrame.width;
                    videoData.dualInput = videoFrame.dualInput;
                }
                return ret;
            }

            // With no observer, frames pass through unchanged.
            return true;
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame audioFrame) {
            // Only the first state observer is asked; a new wrapper is made for each audio frame,
            // and its return value decides the result, true when no observer exists.
            AVChatStateObserverLite observer = null;

            if (!stateObservers.isEmpty()) {
                observer = stateObservers.get(0);
            }
            if (observer != null) {

                return observer.onAudioFrameFilter(new AVChatAudioFrame(audioFrame));
            }
            return true;
        }

        @Override
        public void onProtocolIncompatible(int status) {
            NimLog.e(TAG, "onProtocolIncompatible " + status);

            // map engine status to AVChat state codes
            switch (status) {
                // Example: status 1 becomes LOCAL_ERROR_VERSION_REMOTE_LOW, while a status outside
                // 0 and 1 is forwarded unchanged.
                case 0:
                    status = NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_LOCAL_LOW;
                    break;
                case 1:
                    status = NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_REMOTE_LOW;
                    break;
            }

            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onProtocolIncompatible(status);
            }
        }

        @Override
        public void onDisconnectServer(int code) {
            NimLog.e(TAG, "onDisconnectServer " + code);

            // map engine codes to AVChat state codes
            switch (code) {
                // Codes 1 to 3 become channel disconnected, closed and kicked; other codes pass
                // through. The session is not removed here, which is left to the observers.
                case 1:
                    code = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_DISCONNECTED;
                    break;
                case 2:
                    code = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_CLOSED;
                    break;
                case 3:
                    code = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_KICKED;
                    break;
            }

            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onDisconnectServer(code);
            }
        }

        @Override
        public void onPublishVideoResult(int code) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onPublishVideoResult(code);
                }
            }
        }

        @Override
        public void onUnpublishVideoResult(int code) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onUnpublishVideoResult(code);
                }
            }
        }

        @Override
        public void onRemotePublishVideo(final long uid) {

            // When the uid has no account yet, the event is queued under that uid and replayed by
            // onUidMappingReceived. The queued task reads the map again and does nothing if the
            // uid is still unmapped. Example: uid 42 publishes, then {"bob"->42} arrives, and
            // observers get onRemotePublishVideo("bob").
            String account = uidToAccount.get(uid);

            if (TextUtils.isEmpty(account)) {
                NimLog.i(TAG, "onRemotePublishVideo , but account is null , uid = " + uid);

                ArrayList<Runnable> pendingList = pendingTasks.get(uid);
                if (pendingList == null) {
                    pendingList = new ArrayList<>();
                    pendingTasks.put(uid, pendingList);
                }
                // Adding at the list's size appends, so deferred events for one uid replay in
                // arrival order.
                pendingList.add(pendingList.size(), new Runnable() {
                    @Override
                    public void run() {
                        String account = uidToAccount.get(uid);
                        if (account == null) {
                            return;
                        }

                        NimLog.i(TAG, "run pending task , onRemotePublishVideo , uid = " + uid);

                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver ob = null;
                            if (observer instanceof AVChatStateObserver) {
                                ob = (AVChatStateObserver) observer;
                            }

                            if (ob != null) {
                                ob.onRemotePublishVideo(account);
                            }
                        }
                    }
                });
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onRemotePublishVideo(account);
                }
            }
        }

        @Override
        public void onRemoteUnpublishVideo(final long uid) {

            // Deferred the same way as onRemotePublishVideo when the uid is unmapped.
            String account = uidToAccount.get(uid);

            if (TextUtils.isEmpty(account)) {
                NimLog.i(TAG, "onRemoteUnpublishVideo , but account is null , uid = " + uid);

                ArrayList<Runnable> pendingList = pendingTasks.get(uid);
                if (pendingList == null) {
                    pendingList = new ArrayList<>();
                    pendingTasks.put(uid, pendingList);
                }
                pendingList.add(pendingList.size(), new Runnable() {
                    @Override
                    public void run() {
                        String account = uidToAccount.get(uid);
                        if (account == null) {
                            return;
                        }

                        NimLog.i(TAG, "run pending task , onRemoteUnpublishVideo , uid = " + uid);

                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver ob = null;
                            if (observer instanceof AVChatStateObserver) {
                                ob = (AVChatStateObserver) observer;
                            }

                            if (ob != null) {
                                ob.onRemoteUnpublishVideo(account);
                            }
                        }
                    }
                });
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onRemoteUnpublishVideo(account);
                }
            }
        }

        @Override
        public void onSubscribeVideoResult(final long uid, final int code) {

            // The result code is captured in the queued task, so a replay reports the code the
            // engine gave at the time.
            String account = uidToAccount.get(uid);

            if (TextUtils.isEmpty(account)) {
                NimLog.i(TAG, "onSubscribeVideoResult , but account is null , uid = " + uid);

                ArrayList<Runnable> pendingList = pendingTasks.get(uid);
                if (pendingList == null) {
                    pendingList = new ArrayList<>();
                    pendingTasks.put(uid, pendingList);
                }
                pendingList.add(pendingList.size(), new Runnable() {
                    @Override
                    public void run() {
                        String account = uidToAccount.get(uid);
                        if (account == null) {
                            return;
                        }

                        NimLog.i(TAG, "run pending task , onSubscribeVideoResult , uid = " + uid + " , result = " + code);

                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver ob = null;
                            if (observer instanceof AVChatStateObserver) {
                                ob = (AVChatStateObserver) observer;
                            }

                            if (ob != null) {
                                ob.onSubscribeVideoResult(account, code);
                            }
                        }
                    }
                });
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onSubscribeVideoResult(account, code);
                }
            }
        }

        @Override
        public void onUnsubscribeVideoResult(final long uid, final int code) {

            // Deferred like the subscribe result, with its code captured.
            String account = uidToAccount.get(uid);
            if (TextUtils.isEmpty(account)) {
                NimLog.i(TAG, "onUnsubscribeVideoResult , but account is null , uid = " + uid);

                ArrayList<Runnable> pendingList = pendingTasks.get(uid);
                if (pendingList == null) {
                    pendingList = new ArrayList<>();
                    pendingTasks.put(uid, pendingList);
                }
                pendingList.add(pendingList.size(), new Runnable() {
                    @Override
                    public void run() {
                        String account = uidToAccount.get(uid);
                        if (account == null) {
                            return;
                        }

                        NimLog.i(TAG, "run pending task , onUnsubscribeVideoResult , uid = " + uid + " , result = " + code);

                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver ob = null;
                            if (observer instanceof AVChatStateObserver) {
                                ob = (AVChatStateObserver) observer;
                            }

                            if (ob != null) {
                                ob.onUnsubscribeVideoResult(account, code);
                            }
                        }
                    }
                });
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onUnsubscribeVideoResult(account, code);
                }
            }
        }

        @Override
        public void onUnsubscribeAudioResult(int code) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onUnsubscribeAudioResult(code);
                }
            }
        }

        @Override
        public void onSubscribeAudioResult(int code) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onSubscribeAudioResult(code);
                }
            }
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String file) {
            NimLog.i(TAG, "onTakeSnapshotResult->" + uid + "#" + success);
            // Unmapped uids drop the snapshot result with an error log.
            String account = uidToAccount.get(uid);
            if (TextUtils.isEmpty(account)) {
                NimLog.e(TAG, "onTakeSnapshotResult # account is null");
                return;
            }


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onTakeSnapshotResult(account, success, file);
                }
            }
        }

        @Override
        public void onAudioDeviceChanged(int newDevice, Set<Integer> availableDevices, boolean retained) {
            NimLog.i(TAG, "onAudioOutputDeviceChanged->" + newDevice);


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onAudioDeviceChanged(newDevice, availableDevices, retained);
            }
        }

        @Override
        public void onAudioEffectPreload(int id, int error) {

            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAudioEffectPreload(id, error);
                }
            }
        }

        @Override
        public void onAudioEffectPlayEvent(int id, int event) {


            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver ob = null;
                if (observer instanceof AVChatStateObserver) {
                    ob = (AVChatStateObserver) observer;
                }

                if (ob != null) {
                    ob.onAudioEffectPlayEvent(id, event);
                }
            }
        }

        @Override
        public void onNetworkQuality(long uid, int quality, NetStats stats) {
            NimLog.i(TAG, "onNetworkQuality->" + uid + "#" + quality);
            // Only audio and video loss rates and rtt are copied; events for unmapped uids are
            // dropped.
            String account = uidToAccount.get(uid);
            if (!TextUtils.isEmpty(account)) {
                AVChatNetworkStats netStats = new AVChatNetworkStats();
                netStats.audioLostRate = stats.audioLostRate;
                netStats.videoLostRate = stats.videoLostRate;
                netStats.rtt = stats.rtt;


                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onNetworkQuality(account, quality, netStats);
                }
            }
        }

        @Override
        public void onCallEstablished() {
            NimLog.i(TAG, "onCallEstablished");


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onCallEstablished();
            }
        }

        @Override
        public void onUserEnableVideo(long uid, boolean isEnable) {
            // nothing
        }

        @Override
        public void onUserMuteVideo(long uid, boolean mute) {
            // nothing
        }

        @Override
        public void onUserMuteAudio(long uid, boolean mute) {
            // nothing
        }

        @Override
        public void onUserJoined(final long uid) {


            // Drops any events queued for this uid, so a publish or subscribe result that arrived
            // before the join, and before the mapping, is never replayed.
            pendingTasks.remove(uid);

            String account = uidToAccount.get(uid);

            // Unknown account: the uid waits in pendingUids, and the query is pushed back 500 ms
            // after the latest such join. Three joins within 200 ms thus cause one query, 500 ms
            // after the third.
            if (TextUtils.isEmpty(account)) {
                NimLog.w(TAG, "onUserJoin, id=" + uid + ", pending for account!");
                pendingUids.add(uid);
                handler.removeCallbacks(queryUidTask);
                handler.postDelayed(queryUidTask, 500);
            } else {
                NimLog.i(TAG, "onUserJoin, id=" + uid + ", account=" + account);

                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onUserJoined(account);
                }
            }
        }

        @Override
        public void onUserLeave(long uid, RtcStats stats, int reason) {
            // log info
            String account = uidToAccount.get(uid);
            if (!TextUtils.isEmpty(account)) {
                NimLog.i(TAG, "onUserLeave, id=" + uid + ", event=" + reason + ", account=" + account);

                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onUserLeave(account, reason);
                }
            } else {
                NimLog.w(TAG, "onUserLeave, id=" + uid + ", event=" + reason + ", account=unknown!");
            }

            // In a one-to-one chat any remote leave makes this side leave the channel too;
            // currentChat and chatInfos stay until the session is removed elsewhere.
            if (currentChat != null && !currentChat.isMultiSession()) {
                leaveChannel();
            }
        }

        @Override
        public void onLeaveChannel(SessionStats sessionStats) {
            NimLog.e(TAG, "onLeaveChannel");


            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onLeaveChannel();
            }
        }

        @Override
        public void onReportSpeaker(int count, long[] uids, int[] volumes, int mixVolume) {
            // Reads only the first count entries, and both arrays need at least that many.
            // Unmapped uids are skipped: with count 3, uids [1,2,3] and only 1 and 3 mapped to "a"
            // and "c", observers get {"a": volumes[0], "c": volumes[2]}. With no mapped uid,
            // nothing is sent.
            Map<String, Integer> id2Volume = new HashMap<>();
            for (int i = 0; i < count; i++) {
                long id = uids[i];
                String account = uidToAccount.get(id);
                if (!TextUtils.isEmpty(account)) {
                    id2Volume.put(account, volumes[i]);
                }
            }

            if (!id2Volume.isEmpty()) {
                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onReportSpeaker(id2Volume, mixVolume);
                }
            }
        }
    };

    /**
     * Registered with the signalling service by registerRemoteObservers; it holds the manager
     * weakly through managerRef and forwards each batch to it.
     */
    private class UidMappingObserver implements Observer<Map<String, Long>> {

        private WeakReference<AVChatManagerImpl> managerRef;

        UidMappingObserver(AVChatManagerImpl manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        /**
         * Null or empty maps are ignored. Each pending uid found among the map's values gets a
         * joined event posted, then all mapped uids leave pendingUids.
         */
        @Override
        public void onEvent(final Map<String, Long> mapping) {
            if (mapping == null || mapping.isEmpty()) {
                return;
            }
            final AVChatManagerImpl manager = managerRef.get();
            // The maps are updated first, so each replayed onUserJoined finds its account and
            // reaches the observers instead of queueing again.
            manager.onUidMappingReceived(mapping);
            // Only pending uids present in this batch get a replayed join; the rest stay pending
            // and the query loop keeps running.
            for (final Long uid : manager.pendingUids) {
                if (mapping.containsValue(uid)) {
                    manager.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The handler is read when the task runs, not when it was posted.
                            if (manager.rtcEventHandler != null) {
                                manager.rtcEventHandler.onUserJoined(uid);
                            }
                        }
                    });
                }
            }
            // removeAll drops every occurrence of each mapped uid, including a uid added twice by
            // repeated joins.
            manager.pendingUids.removeAll(mapping.values());
        }
    }

    /**
     * While uids are pending, asks the server for the mappings of the current chat's channel, then
     * runs again every 1000 ms. The loop stops once pendingUids is empty at run time, or when
     * clearCurrentChatInfo cancels it.
     */
    private Runnable queryUidTask = new Runnable() {
        @Override
        public void run() {
            if (pendingUids.size() == 0) {
                return;
            }

            NIMClient.getService(AVChatService.class).queryUserAccountUidMapping(currentChat.getChannelName(), pendingUids);
            // Reposting itself keeps the query going until UidMappingObserver has removed every
            // pending uid.
            handler.postDelayed(this, 1000);
        }
    };
}
