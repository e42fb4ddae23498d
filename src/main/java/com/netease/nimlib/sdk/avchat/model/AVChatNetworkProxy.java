/*
 * Mutable proxy settings in public fields; port stays 0 until it is set.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * 通话使用的网络代理。
 */
public class AVChatNetworkProxy {
    public String scheme;
    public String userName;
    public String userPassword;
    public String host;
    public int port;
}
