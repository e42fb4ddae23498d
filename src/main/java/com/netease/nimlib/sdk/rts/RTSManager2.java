/*
 * Abstract facade for multi-party real-time sessions, keyed by session name rather than by id. A
 * caller creates a session, joins it as host or not, registers observers and sends commands or
 * data under that name, then leaves. It is reached only through getInstance, which reads a static
 * instance from RTSManager2Impl's holder class.
 */
package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.rts.RTSManager2Impl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

/**
 * 多人实时会话管理
 */
public abstract class RTSManager2 {

    public static RTSManager2 getInstance() {
        return RTSManager2Impl.RTSManager2Holder.instance;
    }

    public abstract void createSession(String sessionName, String sessionDesc, RTSCallback<Void> callback);

    public abstract boolean joinSession(String sessionName, boolean isHost, RTSCallback<RTSData> callback);

    public abstract boolean leaveSession(String sessionName, RTSCallback<Void> callback);

    public abstract RTSNetworkProxy getNetworkProxy();

    public abstract void setNetworkProxy(RTSNetworkProxy proxy);

    /**
     * Unlike RTSManager, these observe methods return void.
     */
    public abstract void observeChannelState(String sessionName, RTSChannelStateObserver observer, boolean register);

    public abstract void observeControlNotification(String sessionName, Observer<RTSControlEvent> observer, boolean register);

    public abstract void observeReceiveData(String sessionName, Observer<RTSTunData> observer, boolean register);

    public abstract boolean sendControlCommand(String sessionName, String command, RTSCallback<Void> callback);

    public abstract boolean sendData(RTSTunData data);
}
