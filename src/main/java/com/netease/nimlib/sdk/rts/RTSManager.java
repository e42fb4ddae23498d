/*
 * Abstract facade for point-to-point real-time sessions, reached only through getInstance, which
 * reads a static instance from RTSManagerImpl's holder class. start returns a String, and accept,
 * close, mute, speaker, the per-session observe methods and control commands all take a String
 * sessionId. Incoming sessions are observed without any id, since none exists before a session
 * arrives.
 */
package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.rts.RTSManagerImpl;
import com.netease.nimlib.sdk.Observer;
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

import java.util.List;

/**
 * 点对点实时会话管理
 */
public abstract class RTSManager {

    /**
     * Reading the holder's static field makes the JVM initialize that nested class on the first
     * call.
     */
    public static RTSManager getInstance() {
        return RTSManagerImpl.RTSManagerHolder.instance;
    }

    /**
     * Opens a session with an account over the listed tunnel types, returning a String and
     * delivering the RTSData outcome through the callback.
     */
    public abstract String start(String account, List<RTSTunnelType> tunnelTypes, RTSOptions options, RTSNotifyOption notifyOption, RTSCallback<RTSData> callback);

    public abstract boolean accept(String sessionId, RTSOptions options, RTSCallback<Boolean> callback);

    public abstract boolean close(String sessionId, RTSCallback<Void> callback);

    public abstract RTSNetworkProxy getNetworkProxy();

    public abstract void setNetworkProxy(RTSNetworkProxy proxy);

    public abstract boolean isMuted(String sessionId);

    public abstract boolean isSpeakerOn(String sessionId);

    public abstract void setMute(String sessionId, boolean mute);

    public abstract void setSpeaker(String sessionId, boolean enable);

    public abstract void observeIncomingSession(Observer<RTSData> observer, boolean register);

    /**
     * The per-session observe methods return a boolean, unlike observeIncomingSession, which
     * returns nothing.
     */
    public abstract boolean observeCalleeAckNotification(String sessionId, Observer<RTSCalleeAckEvent> observer, boolean register);

    public abstract boolean observeChannelState(String sessionId, RTSChannelStateObserver observer, boolean register);

    public abstract boolean observeControlNotification(String sessionId, Observer<RTSControlEvent> observer, boolean register);

    public abstract boolean observeHangUpNotification(String sessionId, Observer<RTSCommonEvent> observer, boolean register);

    public abstract boolean observeOnlineAckNotification(String sessionId, Observer<RTSOnlineAckEvent> observer, boolean register);

    public abstract boolean observeReceiveData(String sessionId, Observer<RTSTunData> observer, boolean register);

    public abstract boolean observeTimeoutNotification(String sessionId, Observer<RTSTimeOutEvent> observer, boolean register);

    public abstract boolean sendControlCommand(String sessionId, String command, RTSCallback<Void> callback);

    /**
     * Takes no separate session id argument; only the RTSTunData is passed.
     */
    public abstract boolean sendData(RTSTunData data);
}
