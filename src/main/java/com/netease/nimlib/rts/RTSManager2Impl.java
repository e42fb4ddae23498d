/*
 * Manages multi-party real-time sessions keyed by session id. createSession only asks RTSService,
 * through NIMClient, to create the session. joinSession builds a local RtsSession, stores it,
 * attaches any observers registered earlier for that id and then starts joining. Observer calls
 * for an id with no session yet are parked in pendingObservers until joinSession picks them up.
 * The shared NetworkMonitor is started with the first stored session and, on reconnect, asks every
 * stored session to reconnect.
 */
package com.netease.nimlib.rts;

import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.nimlib.SdkContext;
import com.netease.nimlib.log.sdk.wrapper.NimLog;
import com.netease.nimlib.rts.util.ApiLevelCompat;
import com.netease.nimlib.rts.util.NetworkMonitor;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.RTSManager2;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RTSManager2Impl extends RTSManager2 implements SessionManager {
    private final String tag;
    /**
     * This is a ConcurrentHashMap, so iterating its values in the reconnect listener does not
     * throw if a session is added or removed at the same time.
     */
    private Map<String, RtsSession> sessions;
    private RTSNetworkProxy networkProxy;
    /**
     * Holds observers registered before their session exists. It maps a session id to a
     * SparseArray keyed by observer slot, and each slot keeps at most one observer behind a
     * WeakReference. An observer the caller no longer references may therefore be gone by the time
     * of the join.
     */
    private Map<String, SparseArray<WeakReference<Object>>> pendingObservers;
    /**
     * Started when the first session is stored and shut down when the session map becomes empty.
     */
    private NetworkMonitor connectivityMonitor;

    public RTSManager2Impl() {
        this.tag = "RTSManager2";
        this.sessions = new ConcurrentHashMap<>();
        this.pendingObservers = new HashMap<>();
        this.connectivityMonitor =
                new NetworkMonitor(SdkContext.getContext(), new NetworkMonitor.Listener() {
                    @Override
                    public final void onNetworkDisconnect() {
                        NimLog.info(tag, "onNetworkDisconnect");
                    }

                    @Override
                    public final void onNetworkReconnect() {
                        NimLog.info(tag, "开始重连...");

                        // Each session handles its own reconnect; the manager keeps no reconnect
                        // state of its own.
                        Iterator<RtsSession> iter = sessions.values().iterator();

                        while (iter.hasNext()) {
                            RtsSession session = iter.next();
                            session.reconnect();
                        }
                    }
                });
    }

    public static final class RTSManager2Holder {
        public static final RTSManager2Impl instance = new RTSManager2Impl();
    }

    @Override
    public final void removeSession(String sessionId) {
        // The monitor stops whenever the map is empty after removal. This also happens when the
        // removed id was not stored.
        sessions.remove(sessionId);
        if (sessions.size() == 0) {
            connectivityMonitor.shutdown();
        }
    }

    @Override
    public final void createSession(final String sessionName, final String sessionDesc, final RTSCallback<Void> callback) {
        NimLog.info(tag, "createSession, name:" + sessionName);
        // On an unsupported API level the call fails with code -10 and RTSService is never called.
        if (!ApiLevelCompat.isSupported()) {
            if (callback != null) {
                callback.onFailed(-10);
            }
            return;
        }

        // The service result is only relayed to the caller. A local session is created only later,
        // in joinSession.
        NIMClient.getService(RTSService.class).createSession2(sessionName, sessionDesc).setCallback(new RequestCallback<Void>() {
            @Override
            public final void onException(Throwable exception) {
                if (callback != null) {
                    callback.onException(exception);
                }
            }

            @Override
            public final void onFailed(int code) {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }

            @Override
            public final void onSuccess(Void param) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public final RTSNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    @Override
    public final boolean joinSession(String sessionId, boolean isHost, RTSCallback<RTSData> callback) {
        NimLog.info(tag, "joinSession, sessionId:" + sessionId);
        if (!ApiLevelCompat.isSupported()) {
            NimLog.info(tag, "start failed, because api level lower!");
            return false;
        }
        // The session receives the proxy stored at this moment.
        RtsSession session = RtsSession.create(sessionId, this);
        session.setNetworkProxy(networkProxy);
        // put replaces any session already stored under the same id.
        sessions.put(sessionId, session);

        // A size of 1 right after the put means this is the first session, so the monitor starts.
        // For example, joining a second id leaves the size at 2 and skips startup.
        if (sessions.size() == 1) {
            connectivityMonitor.startup();
        }

        // 会话建立前登记的观察者：0 通道状态，1 控制通知，2 数据接收
        if (pendingObservers.containsKey(sessionId)) {
            // The pending entry is removed so the parked observers are applied only once. Weak
            // references that have already been cleared are skipped.
            SparseArray<WeakReference<Object>> observers = pendingObservers.remove(sessionId);
            if (observers != null) {
                int i = 0;
                while (i < observers.size()) {
                    int type = observers.keyAt(i);
                    switch (type) {
                        case 0:
                            Object channelObserver = observers.valueAt(i).get();
                            if (channelObserver != null) {
                                session.registerChannelObserver((RTSChannelStateObserver) channelObserver, true);
                                break;
                            }
                            break;
                        case 1:
                            Object controlObserver = observers.valueAt(i).get();
                            if (controlObserver != null) {
                                session.registerControlObserver((Observer<RTSControlEvent>) controlObserver, true);
                            }
                            break;
                        case 2:
                            Object tunDataObserver = observers.valueAt(i).get();
                            if (tunDataObserver != null) {
                                session.registerTunDataObserver((Observer<RTSTunData>) tunDataObserver, true);
                            }
                            break;
                    }
                    i++;
                }
            }
        }

        // Joining starts only after the parked observers are attached, so they are in place before
        // any join callback.
        session.joinSession(callback, isHost);
        return true;
    }

    @Override
    public final boolean leaveSession(String sessionId, RTSCallback<Void> callback) {
        // An empty or null id, or an id with no stored session, returns false. Otherwise the
        // session's own leave result is returned.
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }

        RtsSession session = sessions.get(sessionId);
        if (session != null) {
            return session.leaveSession(callback);
        }
        return false;
    }

    @Override
    public final void observeChannelState(String sessionId, RTSChannelStateObserver observer, boolean register) {
        // With a stored session, the observer goes straight to it. Otherwise slot 0 of the pending
        // entry is set or cleared, and a new register replaces the previous observer in that slot.
        // Unregistering for an unknown id still creates an empty pending entry.
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerChannelObserver(observer, register);
            return;
        }
        SparseArray<WeakReference<Object>> observers = this.pendingObservers.get(sessionId);
        if (observers == null) {
            observers = new SparseArray<>();
            this.pendingObservers.put(sessionId, observers);
        }
        if (register) {
            observers.put(0, new WeakReference(observer));
        } else {
            observers.remove(0);
        }
    }

    @Override
    public final void observeControlNotification(String sessionId, Observer<RTSControlEvent> observer, boolean register) {
        // Uses the same parking scheme as observeChannelState, with slot 1.
        if (this.sessions.containsKey(sessionId)) {
            this.sessions.get(sessionId).registerControlObserver(observer, register);
            return;
        }
        SparseArray<WeakReference<Object>> observers = this.pendingObservers.get(sessionId);
        if (observers == null) {
            observers = new SparseArray<>();
            this.pendingObservers.put(sessionId, observers);
        }
        if (register) {
            observers.put(1, new WeakReference(observer));
        } else {
            observers.remove(1);
        }
    }

    @Override
    public final void observeReceiveData(String sessionId, Observer<RTSTunData> observer, boolean register) {
        // Uses the same parking scheme as observeChannelState, with slot 2.
        if (this.sessions.containsKey(sessionId)) {
            this.sessions.get(sessionId).registerTunDataObserver(observer, register);
            return;
        }
        SparseArray<WeakReference<Object>> observers = this.pendingObservers.get(sessionId);
        if (observers == null) {
            observers = new SparseArray<>();
            this.pendingObservers.put(sessionId, observers);
        }
        if (register) {
            observers.put(2, new WeakReference(observer));
        } else {
            observers.remove(2);
        }
    }

    @Override
    public final boolean sendControlCommand(String sessionId, String command, RTSCallback<Void> callback) {
        // Returns false when no session is stored under the id. The outcome of the command itself
        // arrives through the callback.
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).sendControlCommand2(command, callback);
            return true;
        }
        return false;
    }

    @Override
    public final boolean sendData(RTSTunData data) {
        // Returns false when the data's session id has no stored session; otherwise returns the
        // session's own send result.
        RtsSession session = sessions.get(data.getSessionId());
        return session != null && session.sendTunData(data);
    }

    @Override
    public final void setNetworkProxy(RTSNetworkProxy proxy) {
        // Stored for sessions that joinSession creates after this call.
        this.networkProxy = proxy;
    }
}
