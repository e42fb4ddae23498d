/*
 * Three public ints: audio and video loss rates and rtt.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * 与某个用户之间的网络状况。
 */
public class AVChatNetworkStats {
    public int audioLostRate;
    public int videoLostRate;
    public int rtt;
}
