/*
 * Manages one-to-one real-time sessions, each stored under a locally generated UUID. Outgoing
 * sessions come from start and incoming ones from addSessionInfo, which the broadcast receiver
 * feeds. Both paths go through newSession, which stores the RtsSession and starts the
 * NetworkMonitor for the first one. The other methods look up the session by id and forward to it,
 * returning false or doing nothing when the id is unknown. A session with an audio tunnel is
 * refused, in both start and accept, while any stored session already has an RTC engine.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.rts.util.ApiLevelCompat;
import com.netease.nimlib.rts.util.NetworkMonitor;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.RTSManager;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RTSManagerImpl extends RTSManager implements SessionManager {
    private final String tag;
    /**
     * This is a ConcurrentHashMap, so the reconnect listener and hasActiveSession can iterate it
     * while sessions are added or removed.
     */
    private Map<String, RtsSession> sessions;
    /**
     * Holds observers of incoming sessions in a plain list. Registering the same observer twice
     * makes it notified twice, and one unregister removes only one copy.
     */
    private List<Observer<RTSData>> incomingObservers;
    private NetworkMonitor connectivityMonitor;
    /**
     * Records the channel ids already turned into a local session; addSessionInfo uses it to drop
     * repeated notices for the same channel.
     */
    private Set<Long> channelIds;
    private RTSNetworkProxy networkProxy;

    private RTSManagerImpl() {
        this.tag = "RTSManager";
        this.sessions = new ConcurrentHashMap<>();
        this.incomingObservers = new ArrayList<>();
        this.connectivityMonitor = new NetworkMonitor(SdkContext.getContext(), new NetworkMonitor.Listener() {
            @Override
            public final void onNetworkDisconnect() {
                NimLog.info(tag, "onNetworkDisconnect");
            }

            @Override
            public final void onNetworkReconnect() {
                NimLog.info(tag, "开始重连...");
                Iterator<RtsSession> iter = sessions.values().iterator();

                while (iter.hasNext()) {
                    RtsSession session = iter.next();
                    session.reconnect();
                }
            }
        });
        this.channelIds = new HashSet<>();
    }

    public static final class RTSManagerHolder {
        public static final RTSManagerImpl instance = new RTSManagerImpl();
    }

    /**
     * Loops over a copy, so an observer that unregisters itself inside onEvent does not change the
     * list being iterated.
     */
    private static <T> void notifyObservers(List<Observer<T>> observers, T t) {
        if (observers != null && !observers.isEmpty()) {
            final List<Observer<T>> tmpObservers = new ArrayList<>(observers.size());
            tmpObservers.addAll(observers);
            for (Observer<T> observer : tmpObservers) {
                observer.onEvent(t);
            }
        }
    }

    /**
     * Returns true if any stored session has an RTC engine. start and accept use this to refuse an
     * audio session while another one is running.
     */
    private boolean hasActiveSession() {
        for (Map.Entry<String, RtsSession> entry : sessions.entrySet()) {
            if (entry.getValue().hasRtcEngine()) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAudio(List<RTSTunnelType> tunnelTypes) {
        return tunnelTypes.contains(RTSTunnelType.AUDIO);
    }

    /**
     * Single creation point for both directions. It stores the session with the current proxy and
     * starts the monitor only for the first one. For example, with one session already stored, the
     * size becomes 2 and startup is skipped.
     */
    private RtsSession newSession(String sessionId) {
        NimLog.info(tag, "create session:" + sessionId);
        RtsSession session = RtsSession.create(sessionId, this);
        session.setNetworkProxy(networkProxy);
        sessions.put(sessionId, session);

        if (sessions.size() == 1) {
            NimLog.info(tag, "startup connectivity monitor!");
            connectivityMonitor.startup();
        }
        return session;
    }

    public final void addSessionInfo(RTSSessionInfo session) {
        if (session == null) {
            NimLog.info(tag, "session info is null");
            return;
        }

        // The channel id is recorded before the session is built. A second broadcast for the same
        // channel, say 42, therefore takes the else branch and only logs.
        if (!channelIds.contains(session.getChannelId())) {
            channelIds.add(session.getChannelId());
            String sessionId = UUID.randomUUID().toString();
            RtsSession rtsSession = newSession(sessionId);
            rtsSession.handleIncomingSession(session);
            // The local id is set before observers run, so they can read it through
            // getLocalSessionId and pass it to accept or close.
            session.setLocalSessionId(sessionId);
            notifyObservers(incomingObservers, session);
        } else {
            NimLog.info(tag, "session " + session.getChannelId() + " is already exist");
        }
    }

    @Override
    public final void removeSession(String sessionId) {
        NimLog.info(tag, "remove session:" + sessionId);
        // The monitor is shut down whenever the map is empty after removal.
        sessions.remove(sessionId);

        if (sessions.size() == 0) {
            NimLog.info(tag, "shutdown connectivity monitor!");
            connectivityMonitor.shutdown();
        }
    }

    @Override
    public final boolean accept(String sessionId, RTSOptions options, RTSCallback<Boolean> callback) {
        // If this session needs audio while a stored session holds an RTC engine, it is hung up
        // and removed before failing with -1. The rejected session therefore does not stay in the
        // map.
        if (sessions.containsKey(sessionId)) {
            List<RTSTunnelType> tunnels = sessions.get(sessionId).getSession().getTunnelTypes();
            if (containsAudio(tunnels) && hasActiveSession()) {
                sessions.get(sessionId).hangUp(null);
                removeSession(sessionId);
                NimLog.info(tag, "accept failed, because app has running session channel while accept channelType =" + tunnels);

                callback.onFailed(-1);
                return false;
            }

            // The result of accepting arrives through the callback; returning true only means the
            // session was found.
            sessions.get(sessionId).accept(options, callback);
            return true;
        }
        return false;
    }

    @Override
    public final boolean close(String sessionId, RTSCallback<Void> callback) {
        if (sessions.containsKey(sessionId)) {
            // The session is hung up here but not removed from the map.
            sessions.get(sessionId).hangUp(callback);
            return true;
        }
        return false;
    }

    @Override
    public final RTSNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    @Override
    public final boolean isMuted(String sessionId) {
        // Returns false for an unknown id as well as for an unmuted session.
        return sessions.containsKey(sessionId) && sessions.get(sessionId).isAudioMuted();
    }

    @Override
    public final boolean isSpeakerOn(String sessionId) {
        // Returns false for an unknown id as well as when the speaker is off.
        return sessions.containsKey(sessionId) && sessions.get(sessionId).isSpeakerphoneOn();
    }

    @Override
    public final boolean observeCalleeAckNotification(String sessionId, Observer<RTSCalleeAckEvent> observer, boolean register) {
        // Like the other observe methods here, this registers only on a stored session and returns
        // false otherwise. Observers are not kept for sessions that do not exist yet.
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerCalleeAckObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean observeChannelState(String sessionId, RTSChannelStateObserver observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerChannelObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean observeControlNotification(String sessionId, Observer<RTSControlEvent> observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerControlObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean observeHangUpNotification(String sessionId, Observer<RTSCommonEvent> observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerHangUpObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final void observeIncomingSession(Observer<RTSData> observer, boolean register) {
        // A null observer is ignored, for both register and unregister.
        if (incomingObservers == null || observer == null) {
            return;
        }
        if (register) {
            incomingObservers.add(observer);
        } else {
            incomingObservers.remove(observer);
        }
    }

    @Override
    public final boolean observeOnlineAckNotification(String sessionId, Observer<RTSOnlineAckEvent> observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerOnlineAckObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean observeReceiveData(String sessionId, Observer<RTSTunData> observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerTunDataObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean observeTimeoutNotification(String sessionId, Observer<RTSTimeOutEvent> observer, boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerTimeoutObserver(observer, register);
            return true;
        }
        return false;
    }

    @Override
    public final boolean sendControlCommand(String sessionId, String command, RTSCallback<Void> callback) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).sendControlCommand2(command, callback);
            return true;
        }
        return false;
    }

    @Override
    public final boolean sendData(RTSTunData data) {
        // Returns false when the data's session id has no stored session.
        RtsSession session = sessions.get(data.getSessionId());
        return session != null && session.sendTunData(data);
    }

    @Override
    public final void setMute(String sessionId, boolean isMute) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).muteLocalAudio(isMute);
        }
    }

    @Override
    public final void setNetworkProxy(RTSNetworkProxy proxy) {
        // Only sessions created by newSession after this call receive the new proxy.
        this.networkProxy = proxy;
    }

    @Override
    public final void setSpeaker(String sessionId, boolean enable) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).setSpeakerphone(enable);
        }
    }

    @Override
    public final String start(String receiverId, List<RTSTunnelType> tunnelTypes, RTSOptions options, RTSNotifyOption option, RTSCallback<RTSData> callback) {
        NimLog.info(tag, "start");

        // Returns null instead of an id when the API level is unsupported or an audio session
        // would clash with a running one. No session is stored in either case.
        if (!ApiLevelCompat.isSupported()) {
            NimLog.info(tag, "start failed, because api level lower!");
            return null;
        }

        if (containsAudio(tunnelTypes) && hasActiveSession()) {
            NimLog.info(tag, "start failed, because app has running session channel while start channel");
            return null;
        }

        // The id is returned at once while the session carries out creation. The outcome of
        // creation comes through the callback.
        String sessionId = UUID.randomUUID().toString();
        RtsSession session = newSession(sessionId);
        session.createSession(receiverId, tunnelTypes, options, option, callback);
        return sessionId;
    }
}
