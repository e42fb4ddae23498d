/*
 * Plain figures holder; toString prints a fixed form such as NetStats{audioLostRate=2,
 * videoLostRate=0, rtt=40}.
 */
package com.netease.nrtc.sdk.common.statistics;

/**
 * Network figures of one user.
 */
public class NetStats {
    public int audioLostRate;
    public int videoLostRate;
    public int rtt;

    @Override
    public String toString() {
        return "NetStats{audioLostRate=" + audioLostRate + ", videoLostRate=" + videoLostRate + ", rtt=" + rtt + "}";
    }
}
