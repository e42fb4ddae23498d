/*
 * Plain holder of the channel, user and transport settings for one join, with a toString for logs.
 */
package com.netease.nrtc.engine.rawapi;

import java.util.List;

/**
 * What an engine needs to join one channel.
 */
public class RtcConfig {
    public long channel;
    public long userId;
    public int userType;
    public int peerUserType;
    public int encrypt_type;
    public byte[] encryptToken;
    public boolean p2p;
    /**
     * Comma-separated server lists.
     */
    public String turn;
    public String proxy;
    public List<String> detect;
    public RtcNetworkProxy networkProxy;

    @Override
    public String toString() {
        // Leaves out encrypt_type, encryptToken and networkProxy, so this text never includes the
        // token or the proxy credentials.
        return "RtcConfig{channel=" + channel + ", userId=" + userId + ", userType=" + userType
                + ", peerUserType=" + peerUserType + ", p2p=" + p2p + ", turn=" + turn + ", proxy=" + proxy
                + ", detect=" + detect + "}";
    }
}
