/*
 * Drives one real-time session, keyed by a local session id, through its whole life: an outgoing
 * call (createSession), an incoming call (handleIncomingSession, then accept or hangUp) or a
 * multi-user join (joinSession). Once the session info is set, server events arrive through
 * sessionEventObserver and kicks arrive through onlineStatusObserver. Acceptance starts the audio
 * engine (IRtcEngine) and/or the data engine (RtsEngine) according to the session's tunnel types,
 * and both engines report back through listeners that fan out to the registered observers. Timers
 * run on a main-looper Handler, and every ending path goes through closeSession.
 */
package com.netease.nimlib.rts;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.rts.config.RtcConfigBuilder;
import com.netease.nimlib.rts.internal.RtsConnectParams;
import com.netease.nimlib.rts.internal.RtsEngine;
import com.netease.nimlib.rts.internal.RtsEngineImpl;
import com.netease.nimlib.rts.internal.RtsEngineListener;
import com.netease.nimlib.rts.net.protocol.model.tunnel.TunnelConfig;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.constant.RTSTimeOutEvent;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSOptions;
import com.netease.nimlib.sdk.rts.model.RTSTunData;
import com.netease.nimlib.storage.dir.StorageManager;
import com.netease.nimlib.storage.dir.StorageType;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances come only from create(). The SessionManager passed in is told to drop this session
 * whenever closeSession runs.
 */
final class RtsSession {

    /**
     * Bound to the main looper in the constructor, so every delayed task here (timeouts,
     * keep-calling, user queries) runs on the main thread. KeepCallingCallback also posts to it.
     */
    Handler handler;

    private final String logTag = "Session";

    /**
     * A null value means no active session: checkSessionActive tests this field, setSession fills
     * it and closeSession nulls it.
     */
    RTSSessionInfo session;

    /**
     * Stamped onto every event and observer callback so listeners can tell sessions apart. It is
     * also the key that closeSession removes from the SessionManager.
     */
    private String localSessionId;

    /**
     * Delay before the first keep-calling notify after an outgoing session starts.
     * KeepCallingCallback reschedules with its own literal 5000 ms.
     */
    private final int keepAliveIntervalMs = 5 * 1000;

    /**
     * If neither accept nor hangUp cancels this 40 s timer, the incoming call is closed and
     * observers get INCOMING_TIMEOUT.
     */
    private final int incomingTimeoutMs = 40 * 1000;

    /**
     * Unless a callee ack arrives within 40 s, the outgoing call is hung up and observers get
     * OUTGOING_TIMEOUT.
     */
    private final int outgoingTimeoutMs = 40 * 1000;

    /**
     * Maps account names to the numeric user ids that the engines report. It is filled from the
     * session info and from NOTIFY_ACCOUNT_ID_MAPPING events, and searched by value in
     * findAccountByUserId.
     */
    private Map<String, Long> accountIdMap = new ConcurrentHashMap<>();

    /**
     * Holds user ids seen in onUserJoin that have no known account yet. queryUsersTask asks the
     * server for them until mapping events remove them all.
     */
    private List<Long> pendingUserIds = new Vector<>();

    /**
     * True on the callee side until the session closes; hangUp uses it to send a reject instead of
     * a hang-up before establishment.
     */
    private boolean incoming = false;

    /**
     * Set only by joinSession. It moves data-channel establishment to the auth result, lets
     * leaveSession work, and blocks hangUp and accept.
     */
    private boolean multiUser = false;

    /**
     * Set once per instance: in onAuthResult for multi-user sessions, or on the first known peer
     * join for one-to-one sessions. It is not reset by closeSession.
     */
    private boolean channelEstablished = false;

    /**
     * Receives connection, user and error events for both tunnels. It is iterated directly by the
     * engine callbacks, not copied as dispatchEvent does for the other lists.
     */
    private List<RTSChannelStateObserver> channelObservers = new ArrayList<>(1);

    /**
     * This and the observer lists below are filled by the register methods and fired through
     * dispatchEvent.
     */
    private List<Observer<RTSCalleeAckEvent>> calleeAckObservers = new ArrayList<>();

    private List<Observer<RTSOnlineAckEvent>> onlineAckObservers = new ArrayList<>();

    private List<Observer<RTSCommonEvent>> hangUpObservers = new ArrayList<>();

    private List<Observer<RTSControlEvent>> controlObservers = new ArrayList<>();

    private List<Observer<RTSTimeOutEvent>> timeoutObservers = new ArrayList<>();

    private List<Observer<RTSTunData>> tunDataObservers = new ArrayList<>();

    /**
     * The audio tunnel engine, created in startRtc and disposed and nulled in closeRtc, so a
     * non-null value means an audio channel was started.
     */
    private IRtcEngine rtcEngine;

    /**
     * Replaced in startRtcEngine with a config built from the current session.
     */
    private RtcConfig rtcConfig = new RtcConfig();

    /**
     * Becomes true in onCallEstablished. Until then, mute and speaker requests are stored in
     * pendingMute and pendingSpeaker instead of being sent to the engine.
     */
    private boolean rtcEstablished = false;

    // -1: not set, 0: off, 1: on; applied once the rtc call is established
    private byte pendingSpeaker = -1;

    /**
     * Uses the same -1/0/1 encoding as pendingSpeaker, but for muting local audio.
     */
    private byte pendingMute = -1;

    /**
     * An optional proxy copied into both the data-engine connect params and the audio-engine
     * config. It only affects engines started after setNetworkProxy.
     */
    private RTSNetworkProxy networkProxy;

    /**
     * The in-flight createSession1 or joinSession2 request. It is cleared when the request
     * answers, and aborted by hangUp or leaveSession if the user leaves first.
     */
    private AbortableFuture<RTSSessionInfo> joinFuture;

    /**
     * Routes server notifications for this session's channel. Callee answers start or close the
     * channels, online-client answers and peer hang-ups close the session, control commands are
     * forwarded, and account mappings fill the id map.
     */
    private Observer<SessionEvent> sessionEventObserver = new Observer<SessionEvent>() {
        @Override
        public void onEvent(SessionEvent event) {
            // Events can still arrive after closeSession has nulled the session, so they are
            // dropped here.
            if (session == null) {
                NimLog.info(logTag, "on rts event , but session is null");
                return;
            }
            long channelId = event.getChannelId();
            // Notifications for other channels belong to other sessions and are ignored.
            if (session.getChannelId() != channelId) {
                return;
            }
            RTSCommonEvent rtsEvent = event.getEvent();
            // Stamps this session's local id so observers can tell which session the event came
            // from.
            rtsEvent.setLocalSessionId(localSessionId);
            RTSEventType eventType = rtsEvent.getEvent();
            // On either answer the caller stops its outgoing timer. Agree starts the tunnels and
            // records via setTunReady whether they came up; reject tears the session down before
            // observers hear of it.
            if (eventType == RTSEventType.CALLEE_ACK_AGREE || eventType == RTSEventType.CALLEE_ACK_REJECT) {
                RTSCalleeAckEvent calleeAckEvent = (RTSCalleeAckEvent) rtsEvent;
                handler.removeCallbacks(outgoingTimeoutTask);
                boolean agree = calleeAckEvent.getEvent() == RTSEventType.CALLEE_ACK_AGREE;
                if (agree) {
                    boolean channelIsReady = startAllChannels();
                    calleeAckEvent.setTunReady(channelIsReady);
                    NimLog.info(logTag, "startEngine " + calleeAckEvent.isTunReady());
                } else { // close session
                    closeSession();
                }
                dispatchEvent(calleeAckObservers, calleeAckEvent);
                NimLog.info(logTag, "received callee ack " + ((agree) ? "agree" : "reject"));
            } else if (eventType == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ||
                    eventType == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT) {
                // An answer from another client of the callee ends this session, whether that
                // client agreed or rejected.
                RTSOnlineAckEvent onlineAckEvent = (RTSOnlineAckEvent) rtsEvent;
                int clientType = onlineAckEvent.getClientType();
                closeSession();
                dispatchEvent(onlineAckObservers, onlineAckEvent);
                NimLog.info(logTag, "received online client " + clientType +
                        " ack " + ((onlineAckEvent.getEvent() == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE) ? "agree" : "reject"));
            } else if (eventType == RTSEventType.PEER_HANG_UP) {
                if (checkSessionActive(null, "current session info is null when received a hang up notify")) {
                    closeSession();
                    dispatchEvent(hangUpObservers, rtsEvent);
                    NimLog.info(logTag, "received hang up notification");
                }
            } else if (eventType == RTSEventType.CONTROL_NOTIFICATION) {
                RTSControlEvent controlEvent = (RTSControlEvent) rtsEvent;
                NimLog.info(logTag, "received control notification, commandInfo=" + controlEvent.getCommandInfo());
                dispatchEvent(controlObservers, controlEvent);
            } else if (eventType == RTSEventType.NOTIFY_ACCOUNT_ID_MAPPING) {
                // Resolved ids leave pendingUserIds, so queryUsersTask stops querying once every
                // joined user is known. Later engine callbacks for those ids then resolve to
                // accounts.
                AccountMappingEvent mappingEvent = (AccountMappingEvent) rtsEvent;
                if (mappingEvent.getAccountIdMap() != null) {
                    putAccountIds(mappingEvent.getAccountIdMap());
                    pendingUserIds.removeAll(mappingEvent.getAccountIdMap().values());
                }
            }
        }
    };

    /**
     * Being kicked out, by the server or by another client of the same account, ends the session.
     * Other statuses fall to the default branch and are ignored.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode statusCode) {
            switch (statusCode) {
                case KICKOUT:
                case KICK_BY_OTHER_CLIENT:
                    NimLog.info(logTag, "received kick out");
                    closeSession();
                default:
                    break;
            }
        }
    };

    /**
     * Fires outgoingTimeoutMs after createSession succeeds unless a callee ack removes it.
     * hangUp(null) sends the hang-up and closes the session before observers receive
     * OUTGOING_TIMEOUT.
     */
    private Runnable outgoingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            hangUp(null);
            dispatchEvent(timeoutObservers, RTSTimeOutEvent.OUTGOING_TIMEOUT);
            NimLog.info(logTag, "outgoing timeout");
        }
    };

    /**
     * Package-visible so KeepCallingCallback can re-post it. Each run removes any queued copy,
     * then sends one keep-calling notify if the session still has targets, and the reply decides
     * whether another run follows.
     */
    Runnable keepCallingTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(keepCallingTask);
            RTSSessionInfo chatInfo = session;
            if (chatInfo != null && chatInfo.getKeepCallingTargets() != null && !chatInfo.getKeepCallingTargets().isEmpty()) {
                NIMClient.getService(RTSService.class).sendKeepCallingNotifyToIOS(chatInfo).setCallback(new KeepCallingCallback(RtsSession.this));
            }
        }
    };

    /**
     * Fires incomingTimeoutMs after handleIncomingSession unless accept or hangUp cancels it. The
     * session closes locally and no reject is sent.
     */
    private Runnable incomingTimeoutTask = new Runnable() {
        @Override
        public void run() {
            closeSession();
            dispatchEvent(timeoutObservers, RTSTimeOutEvent.INCOMING_TIMEOUT);
            NimLog.info(logTag, "incoming timeout");
        }
    };

    /**
     * Callbacks from the data tunnel engine, translated into RTSChannelStateObserver calls with
     * tunnel type DATA.
     */
    private RtsEngineListener engineListener = new RtsEngineListener() {
        @Override
        public void onConnected() {
            NimLog.info(logTag, "rts onConnected success");
        }

        @Override
        public void onAuthResult(int code, String message) {
            NimLog.info(logTag, "rts onAuthResult, code=" + code);
            // In a multi-user session the channel counts as established on the first successful
            // auth. Because the flag then stays true, observers get onChannelEstablished only
            // once.
            boolean establish = multiUser && !channelEstablished && code == RtsEngineImpl.CODE_SUCCESS;
            channelEstablished = channelEstablished || establish;
            for (RTSChannelStateObserver observer : channelObservers) {
                // A channel id of 0 is reported when the session has already been closed.
                observer.onConnectResult(localSessionId, RTSTunnelType.DATA, session == null ? 0 : session.getChannelId(), code, message);
                if (establish) {
                    observer.onChannelEstablished(localSessionId, RTSTunnelType.DATA);
                }
            }
            // A failed auth stops and disposes the data engine, but the session itself stays open.
            if (code != RtsEngineImpl.CODE_SUCCESS) { // auth failed
                closeRts();
            }
        }

        @Override
        public void onConnectError(int errorCode) {
            NimLog.error(logTag, "rts onConnectError, code=" + errorCode);
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onConnectResult(localSessionId, RTSTunnelType.DATA, session == null ? 0 : session.getChannelId(), errorCode, null);
            }
        }

        @Override
        public void onUserJoin(long accountId) {
            NimLog.info(logTag, "rts onUserJoin, id=" + accountId);
            // A user whose account is unknown is queued and looked up instead of being reported.
            // Removing the task before posting collapses bursts of joins into one query 500 ms
            // after the last join. For example, ids 7 and 9 joining 100 ms apart lead to a single
            // query for both, about 600 ms after the first.
            String account = findAccountByUserId(accountId);
            if (TextUtils.isEmpty(account)) {
                pendingUserIds.add(accountId);
                handler.removeCallbacks(queryUsersTask);
                handler.postDelayed(queryUsersTask, 500);
                return;
            }
            // In a one-to-one session the data channel counts as established when the first known
            // peer joins.
            boolean establish = !multiUser && !channelEstablished;
            channelEstablished = channelEstablished || establish;
            for (RTSChannelStateObserver observer : channelObservers) {
                if (establish) {
                    observer.onChannelEstablished(localSessionId, RTSTunnelType.DATA);
                }
                observer.onUserJoin(localSessionId, RTSTunnelType.DATA, account);
            }
        }

        @Override
        public void onUserLeave(long accountId, int reason) {
            NimLog.info(logTag, "rts onUserLeave, account=" + accountId + ", event=" + reason);
            String account = findAccountByUserId(accountId);
            if (!TextUtils.isEmpty(account)) {
                for (RTSChannelStateObserver observer : channelObservers) {
                    observer.onUserLeave(localSessionId, RTSTunnelType.DATA, account, reason);
                }
            }
            // In a one-to-one session, any peer leaving shuts down both engines. The session info,
            // observers and timers stay until closeSession runs.
            if (!multiUser) {
                closeAllChannels();
            }
        }

        @Override
        public void onDisconnectServer() {
            NimLog.error(logTag, "rts onDisconnectServer");
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.DATA);
            }
        }

        @Override
        public void onTunData(byte[] data, int length, long userId) {
            String account = findAccountByUserId(userId);
            // Data is delivered only if someone is listening and the sender's id maps to an
            // account. Data from unresolved senders is dropped.
            if (tunDataObservers.size() > 0 && !TextUtils.isEmpty(account)) {
                RTSTunData tunData = new RTSTunData(localSessionId, account, data, length);
                dispatchEvent(tunDataObservers, tunData);
            }
        }

    };

    /**
     * Callbacks from the audio engine, reported as tunnel type AUDIO. Most video, mixing and
     * recording callbacks are left empty.
     */
    private IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {
        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
            NimLog.info(logTag, "rtc onConnectedServer, code=" + code);
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onConnectResult(localSessionId, RTSTunnelType.AUDIO, session == null ? 0 : session.getChannelId(), code, audioFile);
            }
            // Any join result other than 200 disposes the audio engine; the data tunnel and the
            // session are left alone.
            if (code != 200) {
                closeRtc();
            }
        }

        @Override
        public void onLeaveChannel(SessionStats stats) {
            NimLog.error(logTag, "rtc onDisconnectServer");
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.AUDIO);
            }
        }

        @Override
        public void onUserJoined(long userId) {
            NimLog.info(logTag, "rtc onUserJoin, id=" + userId);
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onChannelEstablished(localSessionId, RTSTunnelType.AUDIO);
                // Unlike the data tunnel, every audio join reports onChannelEstablished. The
                // account may be null if the id is not mapped yet.
                observer.onUserJoin(localSessionId, RTSTunnelType.AUDIO, findAccountByUserId(userId));
            }
        }

        @Override
        public void onUserLeave(long userId, RtcStats stats, int reason) {
            NimLog.info(logTag, "rtc onUserLeave, account=" + userId + ", event=" + reason);
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onUserLeave(localSessionId, RTSTunnelType.AUDIO, findAccountByUserId(userId), reason);
            }
            // As on the data side, a peer leaving a one-to-one session closes both engines.
            if (!multiUser) {
                closeAllChannels();
            }
        }

        @Override
        public void onDisconnectServer(int reason) {
            NimLog.error(logTag, "rtc onDisconnectServer");
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.AUDIO);
            }
        }

        @Override
        public void onNetworkQuality(long userId, int quality, NetStats netStats) {
            NimLog.info(logTag, "rtc onNetworkStatusChange " + quality);
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onNetworkStatusChange(localSessionId, RTSTunnelType.AUDIO, quality);
            }
        }

        @Override
        public void onCallEstablished() {

            NimLog.info(logTag, "rtc onCallEstablished");
            for (RTSChannelStateObserver observer : channelObservers) {
                observer.onChannelEstablished(localSessionId, RTSTunnelType.AUDIO);
            }
            // Mute and speaker choices made before establishment are applied now and reset to -1.
            // Setting rtcEstablished afterwards makes later calls go straight to the engine.
            if (pendingMute != -1) {
                rtcEngine.muteLocalAudioStream(pendingMute == 1);
                pendingMute = -1;
            }
            if (pendingSpeaker != -1) {
                rtcEngine.setSpeakerphoneOn(pendingSpeaker == 1);
                pendingSpeaker = -1;
            }
            rtcEstablished = true;
        }

        @Override
        public void onDeviceEvent(int code, String desc) {
            NimLog.info(logTag, "rtc onDeviceEvent－>" + code);
            // Only recorder open failures and frozen recording are passed on, as error 1 on the
            // AUDIO tunnel.
            switch (code) {
                case NRtcConstants.DeviceEvent.AUDIO_RECORDER_OPEN_ERROR:
                case NRtcConstants.DeviceEvent.AUDIO_RECORDER_RUNNING_FREEZED:
                    for (RTSChannelStateObserver observer : channelObservers) {
                        observer.onError(localSessionId, RTSTunnelType.AUDIO, 1);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame frame) {
            return true;
        }

        @Override
        public void onAudioMixingEvent(int event) {
        }

        @Override
        public void onProtocolIncompatible(int status) {
            NimLog.error(logTag, "rtc onProtocolIncompatible " + status);
            // Status 0 is reported as error 50; status 1 and every other status are reported as
            // error 51.
            switch (status) {
                case 0:
                    for (RTSChannelStateObserver observer : channelObservers) {
                        observer.onError(localSessionId, RTSTunnelType.AUDIO, 50);
                    }
                    break;
                case 1:
                default:
                    for (RTSChannelStateObserver observer : channelObservers) {
                        observer.onError(localSessionId, RTSTunnelType.AUDIO, 51);
                    }
                    break;
            }
        }

        @Override
        public void onFirstVideoFrameRendered(long uid) {
        }

        @Override
        public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation) {
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
        }

        @Override
        public void onVideoCapturerStopped() {
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
        }

        @Override
        public void onSessionStats(SessionStats sessionStats) {
        }

        @Override
        public void onLiveEvent(int event) {
        }

        @Override
        public void onReportSpeaker(int speakerCount, long[] uids, int[] speakerVolumes, int totalVolumes) {
        }

        @Override
        public void onUserMuteAudio(long uid, boolean mute) {
        }

        @Override
        public void onUserMuteVideo(long uid, boolean mute) {
        }

        @Override
        public void onUserEnableVideo(long uid, boolean enable) {
        }

        @Override
        public void onAudioEffectPreload(int effectId, int result) {
        }

        @Override
        public void onAudioEffectPlayEvent(int effectId, int event) {
        }

        @Override
        public void onAudioRecordingCompletion(String file) {
        }

        @Override
        public void onAVRecordingCompletion(long uid, String file) {

        }

        @Override
        public void onAudioMixingProgressUpdated(long current, long total) {
        }

        @Override
        public void onLowStorageSpaceWarning(long available) {
        }

        @Override
        public void onConnectionTypeChanged(int type) {
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame videoFrame, boolean maybeDualInput) {
            return true;
        }

        @Override
        public void onSubscribeAudioResult(int statusCode) {
        }

        @Override
        public void onSubscribeVideoResult(long uid, int statusCode) {
        }

        @Override
        public void onUnsubscribeAudioResult(int statusCode) {
        }

        @Override
        public void onUnsubscribeVideoResult(long uid, int statusCode) {
        }

        @Override
        public void onPublishVideoResult(int statusCode) {
        }

        @Override
        public void onUnpublishVideoResult(int statusCode) {
        }

        @Override
        public void onRemotePublishVideo(long uid) {
        }

        @Override
        public void onRemoteUnpublishVideo(long uid) {
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String file) {
        }

        @Override
        public void onAudioDeviceChanged(int device, Set<Integer> available, boolean changed) {
        }
    };

    /**
     * Sends the pending ids to the server and re-runs every 1000 ms while any remain and a session
     * exists. An empty list or a closed session ends the loop, and removals in
     * sessionEventObserver shrink the list.
     */
    private Runnable queryUsersTask = new Runnable() {
        @Override
        public void run() {
            if (pendingUserIds.size() != 0) {
                RTSSessionInfo info = session;
                if (info != null) {
                    NIMClient.getService(RTSService.class).queryUserAccounts(info.getLocalSessionId(), pendingUserIds);
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Connect parameters from the last startRts call that got past its session and tunnel checks.
     */
    private RtsConnectParams connectParams;

    private RtsEngine engine;

    /**
     * Recording options, set by createSession, by accept, or by joinSession when data recording is
     * requested. They are read only when the engines start.
     */
    private RTSOptions options;

    /**
     * Private; callers go through create, which supplies the SDK context.
     */
    private RtsSession(Context context, String localSessionId, SessionManager sessionRegistry) {
        handler = new Handler(context.getMainLooper());
        this.localSessionId = localSessionId;
        this.sessionRegistry = sessionRegistry;
    }

    static RtsSession create(String localSessionId, SessionManager sessionRegistry) {
        Context context = SdkContext.getContext();
        return new RtsSession(context, localSessionId, sessionRegistry);
    }

    /**
     * Does a linear search by value over the account map. It returns null when no account has this
     * id, and callers treat null as unknown.
     */
    private String findAccountByUserId(long userId) {
        Iterator<Map.Entry<String, Long>> iterator = accountIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> next = iterator.next();
            if (next.getValue() == userId) {
                return next.getKey();
            }
        }
        return null;
    }

    /**
     * Null lists or observers are ignored. Registering the same observer twice adds it twice, and
     * each unregister removes one entry.
     */
    private static <T> void updateObserver(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (observers == null || observer == null) {
            return;
        }
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /**
     * Merges into the map, so an account already present gets its id overwritten.
     */
    private void putAccountIds(Map<String, Long> accounts) {
        accountIdMap.putAll(accounts);
    }

    private SessionManager sessionRegistry;

    <T> boolean checkSessionActive(RTSCallback<T> callback, String errorMessage) {
        // A caller that passes a callback gets onFailed(-1) when no session is active; the message
        // is only logged.
        boolean active = session != null;
        if (!active) {
            notifyFailed(callback, -1);
            NimLog.error(logTag, errorMessage);
        }
        return active;
    }

    /**
     * Every path that creates or receives a session goes through here, so the account map starts
     * with the session's own mappings.
     */
    private void setSession(RTSSessionInfo chatInfo) {
        this.session = chatInfo;
        putAccountIds(chatInfo.getAccountIdMap());
    }

    private static <T> void notifyFailed(RTSCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    private static <T> void notifySuccess(RTSCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    private static <T> void notifyException(RTSCallback<T> callback, Throwable exception) {
        if (callback != null) {
            callback.onException(exception);
        }
    }

    /**
     * Iterates over a copy so an observer can unregister itself, or others, during dispatch
     * without disturbing the loop.
     */
    private static <T> void dispatchEvent(List<Observer<T>> observers, T event) {
        if (observers != null && !observers.isEmpty()) {
            List<Observer<T>> callbacks = new ArrayList<>(observers.size());
            callbacks.addAll(observers);
            for (Observer<T> observer : callbacks) {
                observer.onEvent(event);
            }
        }
    }

    /**
     * Starts the tunnels listed in the session, audio first and then data, each only if requested.
     * Data is still attempted when audio fails, and the result is true only if every requested
     * tunnel started. For example, audio fails and data succeeds gives false; a data-only session
     * that starts gives true; no tunnel types gives true. Any exception, such as from a null
     * session, gives false.
     */
    private boolean startAllChannels() {
        boolean result = false;
        try {
            boolean flag = true;
            if (session.getTunnelTypes().contains(RTSTunnelType.AUDIO)) {
                flag = startRtc();
                if (!flag) {
                    NimLog.info(logTag, "start rtc failed");
                } else {
                    NimLog.info(logTag, "start rtc success");
                }
            }
            if (hasDataTunnel()) {
                boolean rts = startRts();
                if (!rts) {
                    NimLog.info(logTag, "start rts failed");
                } else {
                    NimLog.info(logTag, "start rts success");
                }
                flag = flag && rts;
            }
            result = flag;
        } catch (Exception e) {
            NimLog.info(logTag, "start all channel exception:" + e.getMessage());
        }
        NimLog.info(logTag, "start all channel" + result);
        return result;
    }

    /**
     * Stops both engines but leaves the session info, observers and timers in place.
     */
    private void closeAllChannels() {
        closeRtc();
        closeRts();
        NimLog.info(logTag, "closeAllChannel completed");
    }

    /**
     * The one teardown path: it unregisters from the manager, cancels every timer, detaches the
     * server observers, stops both engines, then clears per-call state. multiUser,
     * channelEstablished and options are not reset. A second call repeats the removals and finds
     * both engines already null.
     */
    private void closeSession() {
        sessionRegistry.removeSession(localSessionId);
        handler.removeCallbacks(queryUsersTask);
        handler.removeCallbacks(incomingTimeoutTask);
        handler.removeCallbacks(outgoingTimeoutTask);
        handler.removeCallbacks(keepCallingTask);
        NIMClient.getService(RTSObserver.class).observeEvent(sessionEventObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        closeAllChannels();
        if (session != null) {
            accountIdMap.clear();
            session = null;
            incoming = false;
            rtcEstablished = false;
            pendingMute = -1;
            pendingSpeaker = -1;
        }
        NimLog.info(logTag, "close session");
    }

    private boolean hasDataTunnel() {
        return session.getTunnelTypes().contains(RTSTunnelType.DATA);
    }

    /**
     * Builds a data engine and connects it using the session's DATA tunnel token and proxy
     * address. It returns false when the session or DATA tunnel config is missing, and otherwise
     * returns the engine's start result.
     */
    private boolean startRts() {
        boolean ok;
        NimLog.info(logTag, "startRTS");
        engine = new RtsEngineImpl(SdkContext.getContext(), engineListener, StorageManager.getInstance().getDirectory(StorageType.TYPE_LOG));
        RTSSessionInfo chatInfo = session;
        if (chatInfo == null) {
            return false;
        }
        TunnelConfig config = chatInfo.getTunnel(RTSTunnelType.DATA);
        if (config == null) {
            return false;
        }
        connectParams = new RtsConnectParams();
        connectParams.userId = Long.toString(chatInfo.getUserId());
        connectParams.serverAddress = config.getProxyAddress();
        connectParams.token = config.getToken();
        connectParams.channelId = chatInfo.getChannelId();
        // The key is the decimal channel id as bytes; for example, channel 123 gives the bytes of
        // "123".
        connectParams.encryptKey = Long.toString(chatInfo.getChannelId()).getBytes();
        connectParams.flags = 0;
        if (options != null) {
            connectParams.recordDataTun = options.isRecordDataTun();
        }
        if (networkProxy != null) {
            RtsConnectParams.ProxyConfig proxyConfig = new RtsConnectParams.ProxyConfig();
            proxyConfig.scheme = networkProxy.scheme;
            proxyConfig.userName = networkProxy.userName;
            proxyConfig.userPassword = networkProxy.userPassword;
            proxyConfig.host = networkProxy.host;
            proxyConfig.port = networkProxy.port;
            connectParams.proxyConfig = proxyConfig;
        }
        long now = System.currentTimeMillis();
        ok = engine.start(connectParams);
        NimLog.info(logTag, "startRtsEngine " + ok + ", using time =" + (System.currentTimeMillis() - now));
        return ok;
    }

    private void closeRts() {
        if (engine != null) {
            engine.stop();
            engine.dispose();
            engine = null;
            NimLog.info(logTag, "closeRTS completed");
        }
    }

    /**
     * Disposes any previous audio engine before creating a new one, so at most one exists. A
     * creation exception returns false.
     */
    private boolean startRtc() {
        closeRtc();
        try {
            rtcEngine = IRtcEngine.create(SdkContext.getContext(), SdkContext.getAppKey(), rtcEventHandler, StorageManager.getInstance().getDirectory(StorageType.TYPE_LOG), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return startRtcEngine();
    }

    /**
     * Fills a config from the session (channel, user id, TURN and proxy addresses) and joins the
     * channel. Server audio recording is requested only when the options ask for it and the
     * builder allows it.
     */
    private boolean startRtcEngine() {
        RTSSessionInfo chatInfo = session;
        if (chatInfo == null) {
            return false;
        }
        TunnelConfig config = chatInfo.getTunnel(RTSTunnelType.AUDIO);
        if (config == null) {
            return false;
        }
        RtcConfigBuilder configBuilder = new RtcConfigBuilder();
        configBuilder.setSessionId(chatInfo.getSessionId());
        rtcConfig = configBuilder.build();
        // As on the data tunnel, the token is the decimal channel id as bytes.
        rtcConfig.encryptToken = Long.toString(chatInfo.getChannelId()).getBytes();
        rtcConfig.channel = chatInfo.getChannelId();
        rtcConfig.encrypt_type = 0;
        rtcConfig.userType = 2;
        rtcConfig.peerUserType = 2;
        rtcConfig.userId = chatInfo.getUserId();
        rtcConfig.turn = config.getTurnAddress();
        rtcConfig.proxy = config.getProxyAddress();
        RtcParameters rtcParameters = new RtcParameters();
        rtcParameters.setBoolean("key_session_multi_mode", false);
        rtcParameters.setInteger("key_session_multi_mode_user_role", 0);
        rtcParameters.setBoolean("key_audio_call_proximity", false);
        if (options != null) {
            rtcParameters.setBoolean("key_server_audio_record", options.isRecordAudioTun() && configBuilder.isRecordAllowed());
        }
        if (networkProxy != null) {
            RtcNetworkProxy proxy = new RtcNetworkProxy();
            proxy.scheme = networkProxy.scheme;
            proxy.userName = networkProxy.userName;
            proxy.userPassword = networkProxy.userPassword;
            proxy.host = networkProxy.host;
            proxy.port = networkProxy.port;
            rtcConfig.networkProxy = proxy;
        }
        boolean startOk = false;
        try {
            rtcEngine.setParameters(rtcParameters);
            int code = rtcEngine.joinChannel(rtcConfig, 0);
            // Only a return of 0 counts as started; any other code, or the caught
            // IllegalArgumentException, gives false.
            if (code == 0) { // success
                startOk = true;
            } else {
                startOk = false;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        NimLog.info(logTag, "startRtcEngine " + startOk);
        return startOk;
    }

    private void closeRtc() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
            rtcEngine.dispose();
            rtcEngine = null;
            NimLog.info(logTag, "closeRTC completed");
        }
    }

    /**
     * Only the data engine is reconnected. Nothing happens without a session, a DATA tunnel and a
     * running data engine; the audio engine is left as is.
     */
    final void reconnect() {
        if (session == null) {
            return;
        }
        NimLog.info(logTag, "reconnect...");
        if (hasDataTunnel() && engine != null) {
            engine.reconnect();
            NimLog.info(logTag, "rtsEngine reconnect");
        }
    }

    /**
     * Callee entry: stores the session, marks it incoming, subscribes to server events and kicks,
     * and starts the incoming timeout that accept or hangUp must cancel.
     */
    final void handleIncomingSession(RTSSessionInfo chatInfo) {
        setSession(chatInfo);
        incoming = true;
        NIMClient.getService(RTSObserver.class).observeEvent(sessionEventObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        handler.postDelayed(incomingTimeoutTask, incomingTimeoutMs);
        NimLog.info(logTag, "received incoming session, session info = " + chatInfo.toString());
    }

    final void registerCalleeAckObserver(Observer<RTSCalleeAckEvent> observer, boolean register) {
        NimLog.info(logTag, "register callee ack notification observer :" + register);
        updateObserver(calleeAckObservers, observer, register);
    }

    final void registerChannelObserver(RTSChannelStateObserver observer, boolean register) {
        // Null observers are ignored before anything is logged.
        if (observer == null) {
            return;
        }
        NimLog.info(logTag, "register rts channel observer :" + register);
        if (register) {
            channelObservers.add(observer);
        } else {
            channelObservers.remove(observer);
        }
    }

    final void registerOnlineAckObserver(Observer<RTSOnlineAckEvent> observer, boolean register) {
        NimLog.info(logTag, "register online ack notification observer :" + register);
        updateObserver(onlineAckObservers, observer, register);
    }

    final void registerHangUpObserver(Observer<RTSCommonEvent> observer, boolean register) {
        NimLog.info(logTag, "register hangup notification observer :" + register);
        updateObserver(hangUpObservers, observer, register);
    }

    final void registerControlObserver(Observer<RTSControlEvent> observer, boolean register) {
        NimLog.info(logTag, "register control observer :" + register);
        updateObserver(controlObservers, observer, register);
    }

    final void registerTimeoutObserver(Observer<RTSTimeOutEvent> observer, boolean register) {
        NimLog.info(logTag, "register timeout observer :" + register);
        updateObserver(timeoutObservers, observer, register);
    }

    final void registerTunDataObserver(Observer<RTSTunData> observer, boolean register) {
        NimLog.info(logTag, "register receive data observer :" + register);
        updateObserver(tunDataObservers, observer, register);
    }

    /**
     * Read only when an engine starts, so it must be set before accept, createSession or
     * joinSession to take effect.
     */
    final void setNetworkProxy(RTSNetworkProxy networkProxy) {
        this.networkProxy = networkProxy;
    }

    /**
     * Multi-user entry. The joined session carries only a DATA tunnel and no peer account, and
     * success is reported only after the data engine starts. Options are replaced only when
     * recordData is true, so false keeps any earlier options.
     */
    final void joinSession(final RTSCallback<RTSData> callback, boolean recordData) {
        NimLog.info(logTag, "joinSession called");
        incoming = false;
        multiUser = true;
        if (recordData) {
            options = new RTSOptions().setRecordDataTun(recordData);
        }
        joinFuture = NIMClient.getService(RTSService.class).joinSession2(localSessionId);
        joinFuture.setCallback(new RequestCallback<RTSSessionInfo>() {
            public void onSuccess(RTSSessionInfo rtsSessionInfo) {
                joinFuture = null;
                rtsSessionInfo.setLocalSessionId(localSessionId);
                rtsSessionInfo.setTunnelTypes(Collections.singletonList(RTSTunnelType.DATA));
                rtsSessionInfo.setAccount(null);
                setSession(rtsSessionInfo);
                NIMClient.getService(RTSObserver.class).observeEvent(sessionEventObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                // If the engine does not start, the callback gets onFailed(-1), but the session
                // stays set and subscribed.
                boolean result = startRts();
                if (result) {
                    notifySuccess(callback, rtsSessionInfo);
                    NimLog.info(logTag, "joinSession success");
                } else {
                    notifyFailed(callback, -1);
                    NimLog.info(logTag, "joinSession failed");
                }
            }

            @Override
            public void onFailed(int code) {
                joinFuture = null;
                // A failed or throwing join request closes the session before the callback hears
                // of it.
                closeSession();
                notifyFailed(callback, code);
                NimLog.info(logTag, "joinSession failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                joinFuture = null;
                closeSession();
                notifyException(callback, exception);
            }
        });
    }

    /**
     * Multi-user exit. It returns false with onFailed(-1) when there is no session, and with an
     * exception callback when the session is one-to-one. A join still in flight is aborted before
     * closing.
     */
    final boolean leaveSession(RTSCallback<Void> callback) {
        NimLog.info(logTag, "leaveSession");
        if (!checkSessionActive(callback, "current session info is null when invoke leaveSession")) {
            return false;
        }
        if (!multiUser) {
            notifyException(callback, new RuntimeException("leaveSession only work in multi user session!"));
            return false;
        }
        if (joinFuture != null) {
            NimLog.info(logTag, "hang up before call has response, now abort call and hang up automatically");
            joinFuture.abort();
            joinFuture = null;
        }
        closeSession();
        notifySuccess(callback, null);
        return true;
    }

    /**
     * Sends commandInfo on the session's channel; the server result goes to the callback through
     * RequestResultCallback.
     */
    final void sendControlCommand2(String commandInfo, RTSCallback<Void> callback) {
        if (!checkSessionActive(callback, "current session info is null when invoke send control command")) {
            return;
        }
        RTSService service = NIMClient.getService(RTSService.class);
        RequestCallback requestCallback = new RequestResultCallback(callback, "send control command");
        service.sendControlCommand(session.getChannelId(), (byte) 0, commandInfo).setCallback(requestCallback);
    }

    /**
     * Caller entry. On success it stores the session with the requested tunnels and peer account,
     * starts keep-calling if the server returned targets, subscribes to events, reports success,
     * then arms the outgoing timeout. Channels start only when CALLEE_ACK_AGREE arrives, and a
     * failed request closes the session.
     */
    public final void createSession(final String account, final List<RTSTunnelType> tunnelTypes, RTSOptions options, RTSNotifyOption notifyOption, final RTSCallback<RTSData> callback) {
        incoming = false;
        this.options = options;
        joinFuture = NIMClient.getService(RTSService.class).createSession1(tunnelTypes, account, notifyOption);
        joinFuture.setCallback(new RequestCallback<RTSSessionInfo>() {
            public void onSuccess(RTSSessionInfo chatInfo) {
                joinFuture = null;
                chatInfo.setLocalSessionId(localSessionId);
                chatInfo.setTunnelTypes(tunnelTypes);
                chatInfo.setAccount(account);
                setSession(chatInfo);
                if (session.getKeepCallingTargets() != null && session.getKeepCallingTargets().size() > 0) {
                    handler.postDelayed(keepCallingTask, keepAliveIntervalMs);
                }
                NIMClient.getService(RTSObserver.class).observeEvent(sessionEventObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                notifySuccess(callback, chatInfo);
                handler.postDelayed(outgoingTimeoutTask, outgoingTimeoutMs);
                NimLog.info(logTag, "start success");
            }

            @Override
            public void onFailed(int code) {
                joinFuture = null;
                closeSession();
                notifyFailed(callback, code);
                NimLog.info(logTag, "start failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                joinFuture = null;
                closeSession();
                notifyException(callback, exception);
            }
        });
    }

    final void hangUp(final RTSCallback<Void> callback) {
        if (!checkSessionActive(callback, "current session info is null when invoke hang up")) {
            return;
        }
        if (multiUser) {
            notifyException(callback, new RuntimeException("hangUp don't work in multi user session!"));
            return;
        }
        RequestCallback<Void> requestCallback;
        InvocationFuture future;
        // Before either tunnel is established, an incoming call is rejected, which also cancels
        // the incoming timer; otherwise the call is hung up by channel id. For example, hanging up
        // while ringing sends rejectSession1, and hanging up after onCallEstablished sends
        // hangUpSession1.
        boolean established = rtcEstablished || channelEstablished;
        if (incoming && !established) { // reject
            handler.removeCallbacks(incomingTimeoutTask);
            future = NIMClient.getService(RTSService.class).rejectSession1(session);
            requestCallback = new RequestResultCallback(callback, "reject");
        } else { // hang up
            // While the create request is still pending, aborting it is the only action: no
            // hang-up is sent and closeSession is not called here.
            if (joinFuture != null) {
                NimLog.info(logTag, "hang up before session has response, now abort session and hang up automatically");
                joinFuture.abort();
                joinFuture = null;
                return;
            }
            future = NIMClient.getService(RTSService.class).hangUpSession1(session.getChannelId());
            requestCallback = new RequestResultCallback(callback, "hang up");
        }
        future.setCallback(requestCallback);
        // The session closes at once without waiting for the server's answer; that answer only
        // reaches the callback.
        closeSession();
    }

    /**
     * Callee accepts. The incoming timer is cancelled first, even if the checks below fail. After
     * the server confirms, the channels start and the callback receives whether they all started;
     * a failed accept closes the session.
     */
    public final void accept(RTSOptions options, final RTSCallback<Boolean> callback) {
        this.options = options;
        handler.removeCallbacks(incomingTimeoutTask);
        if (!checkSessionActive(callback, "current session info is null when invoke accept")) {
            return;
        }
        if (multiUser) {
            notifyException(callback, new RuntimeException("accept don't work in multi user session!"));
            return;
        }
        NIMClient.getService(RTSService.class).acceptSession1(session).setCallback(new RequestCallback<Void>() {
            public void onSuccess(Void param) {
                // The session may have been closed, for example by a peer hang-up or a kick, while
                // the request was pending.
                if (checkSessionActive(callback, "current session info is null when accept request has response")) {
                    boolean startResult = startAllChannels();
                    NimLog.info(logTag, "startAllChannel " + startResult);
                    notifySuccess(callback, startResult);
                    NimLog.info(logTag, "accept success");
                }
            }

            @Override
            public void onFailed(int code) {
                closeSession();
                notifyFailed(callback, code);
                NimLog.info(logTag, "accept failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                closeSession();
                notifyException(callback, exception);
            }
        });
    }

    /**
     * Sends through the data engine. A null account sends with id 0. A missing engine, an account
     * absent from the map or a missing DATA tunnel returns false; otherwise the engine's result is
     * returned.
     */
    final boolean sendTunData(RTSTunData data) {
        if (engine == null) {
            return false;
        }
        long accountId = 0;
        boolean findId = true;
        if (data.getAccount() != null) {
            if (accountIdMap.containsKey(data.getAccount())) {
                accountId = accountIdMap.get(data.getAccount());
            } else {
                findId = false;
            }
        }
        if (findId && hasDataTunnel()) {
            return engine.sendData(data.getData(), data.getLength(), accountId);
        }
        return false;
    }

    /**
     * Returns false when there is no audio engine or no session.
     */
    public final boolean isAudioMuted() {
        if (rtcEngine != null && session != null) {
            return rtcEngine.localAudioStreamMuted();
        }
        return false;
    }

    final boolean hasRtcEngine() {
        return rtcEngine != null;
    }

    public final boolean isSpeakerphoneOn() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isSpeakerphoneOn();
    }

    final RTSSessionInfo getSession() {
        return session;
    }

    /**
     * Before the audio call is established, the choice is stored and applied in onCallEstablished;
     * after that it goes straight to the engine. For example, muteLocalAudio(true) while ringing
     * sets pendingMute to 1.
     */
    final void muteLocalAudio(boolean mute) {
        if (!rtcEstablished) {
            pendingMute = (byte) (mute ? 1 : 0);
        } else if (rtcEngine != null && session != null) {
            rtcEngine.muteLocalAudioStream(mute);
        }
    }

    /**
     * Follows the same pattern as muteLocalAudio: stored in pendingSpeaker until establishment,
     * then sent directly to the engine if one exists.
     */
    final void setSpeakerphone(boolean enable) {
        NimLog.info(logTag, "set speaker ->" + enable);
        if (!rtcEstablished) {
            NimLog.info(logTag, "save speaker status");
            pendingSpeaker = (byte) (enable ? 1 : 0);
        } else if (rtcEngine != null) {
            rtcEngine.setSpeakerphoneOn(enable);
        }
    }

    /**
     * Adapts a server request result to an RTSCallback<Void> and logs the outcome under
     * description; an empty description suppresses the log.
     */
    private final class RequestResultCallback implements RequestCallback<Void> {
        private String description;
        private RTSCallback<Void> callback;

        RequestResultCallback(RTSCallback<Void> callback, String description) {
            this.callback = callback;
            this.description = description;
        }

        @Override
        public void onSuccess(Void param) {
            notifySuccess(callback, null);
            if (!TextUtils.isEmpty(description)) {
                NimLog.info(logTag, description + " success");
            }
        }

        @Override
        public void onFailed(int code) {
            notifyFailed(callback, code);
            if (!TextUtils.isEmpty(description)) {
                NimLog.error(logTag, description + " failed, code=" + code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            notifyException(callback, exception);
            if (!TextUtils.isEmpty(description)) {
                NimLog.info(logTag, description + " throws exception, e=" + exception.getMessage());
            }
        }
    }

}
