/*
 * A public-field holder with no checks; port starts at 0 and the strings start null.
 */
package com.netease.nrtc.sdk;

/**
 * A socks5 proxy for the media connection.
 */
public class NRtcNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
