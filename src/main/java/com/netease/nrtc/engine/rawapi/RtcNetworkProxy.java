/*
 * Plain fields describing a proxy: its scheme, host and port, and the credentials used to log in.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * A socks5 proxy for the media connection.
 */
public class RtcNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
