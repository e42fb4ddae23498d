/*
 * Plain counters for one remote user's received and decoded video packets, kept as running totals
 * and per-period values.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Received-video packet counts of one remote uid; the Period fields cover the last report period.
 */
public class VideoRxStatistics {
    public long uid;
    public long joinedTimestamp;
    public int receivePacketCount;
    public int decodedPacketCount;
    public int receivePacketCountPeriod;
    public int decodedPacketCountPeriod;

    @Override
    public String toString() {
        // Labels are shortened: receivePacketCount prints as receive, and decodedPacketCountPeriod
        // prints as decodedPeriod.
        return "VideoRxStatistics{uid=" + uid + ", joinedTimestamp=" + joinedTimestamp + ", receive="
                + receivePacketCount + ", decoded=" + decodedPacketCount + ", receivePeriod="
                + receivePacketCountPeriod + ", decodedPeriod=" + decodedPacketCountPeriod + "}";
    }
}
