/*
 * Immutable login result created by native code, holding the status code, the server IP and a QoS
 * algorithm id.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

/**
 * Result of a login: code 200 joined, 101 timed out.
 */
public class LoginResInfo {
    public final int code;
    public final String serverIp;
    public final int qosAlgorithm;

    /**
     * Native code constructs this, so the (int, String, int) parameter order has to match what it
     * passes.
     */
    @CalledByNative
    public LoginResInfo(int code, String serverIp, int qosAlgorithm) {
        this.code = code;
        this.serverIp = serverIp;
        this.qosAlgorithm = qosAlgorithm;
    }

    @Override
    public String toString() {
        return "LoginResInfo{code=" + code + ", serverIp=" + serverIp + ", qosAlgorithm=" + qosAlgorithm + "}";
    }
}
