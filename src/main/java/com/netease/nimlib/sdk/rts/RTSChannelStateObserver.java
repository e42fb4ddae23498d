/*
 * Channel callbacks for a real-time session. Each one names the local session id and the tunnel
 * type, so a single observer can tell several tunnels of the same session apart. Connect results
 * also carry the channel id, a code and a record file path.
 */
package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

/**
 * 会话通道状态观察者
 */
public interface RTSChannelStateObserver {
    void onConnectResult(String localSessionId, RTSTunnelType tunType, long channelId, int code, String recordFile);

    void onChannelEstablished(String localSessionId, RTSTunnelType tunType);

    void onUserJoin(String localSessionId, RTSTunnelType tunType, String account);

    void onUserLeave(String localSessionId, RTSTunnelType tunType, String account, int event);

    void onDisconnectServer(String localSessionId, RTSTunnelType tunType);

    void onNetworkStatusChange(String localSessionId, RTSTunnelType tunType, int value);

    void onError(String localSessionId, RTSTunnelType tunType, int code);
}
