/*
 * Plain figures holder; toString prints a fixed form such as RtcStats{uid=5, duration=60,
 * freezeSessionRate=0} with each field's value.
 */
package com.netease.nrtc.sdk.common.statistics;

/**
 * Figures of one remote user's session, given when the user leaves.
 */
public class RtcStats {
    public long uid;
    public long duration;
    public int freezeSessionRate;

    @Override
    public String toString() {
        return "RtcStats{uid=" + uid + ", duration=" + duration + ", freezeSessionRate=" + freezeSessionRate + "}";
    }
}
