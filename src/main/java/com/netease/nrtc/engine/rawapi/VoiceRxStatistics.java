/*
 * Plain counters for one remote user's received audio. They hold packet totals by class, with a
 * per-period twin for each, plus a freeze rate, a stuck time and the jb-prefixed fields, all
 * printed by toString.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Received-audio figures of one remote uid; the Period fields cover the last report period.
 */
public class VoiceRxStatistics {
    public long uid;
    public long joinedTimestamp;
    public long sessionDuration;
    public int gapPacketCount;
    public int normalPacketCount;
    public int plcPacketCount;
    public int outOfDatePacketCount;
    public int freezeSessionRate;
    /**
     * MediaStatsCollector copies these Period fields, plus stuckTimeInterval and jbDelay, into
     * each sample; it uses none of the running totals.
     */
    public int gapPacketCountPeriod;
    public int normalPacketCountPeriod;
    public int plcPacketCountPeriod;
    public int outOfDatePacketCountPeriod;
    public int freezeSessionRatePeriod;
    public int stuckTimeInterval;
    public int jbFramelistSize;
    public int jbEffLevel;
    public int jbNormal;
    public int jbPlc;
    public int jbCng;
    public int jbBlank;
    public int jbFec;
    public int jbMiss;
    public int jbDelay;

    @Override
    public String toString() {
        // Labels drop the PacketCount suffix, so gapPacketCountPeriod prints as gapPeriod, while
        // the jb fields keep their names.
        return "VoiceRxStatistics{uid=" + uid + ", joinedTimestamp=" + joinedTimestamp + ", sessionDuration="
                + sessionDuration + ", gap=" + gapPacketCount + ", normal=" + normalPacketCount + ", plc="
                + plcPacketCount + ", outOfDate=" + outOfDatePacketCount + ", freezeSessionRate=" + freezeSessionRate
                + ", gapPeriod=" + gapPacketCountPeriod + ", normalPeriod=" + normalPacketCountPeriod
                + ", plcPeriod=" + plcPacketCountPeriod + ", outOfDatePeriod=" + outOfDatePacketCountPeriod
                + ", freezeSessionRatePeriod=" + freezeSessionRatePeriod + ", stuckTimeInterval=" + stuckTimeInterval
                + ", jbFramelistSize=" + jbFramelistSize + ", jbEffLevel=" + jbEffLevel + ", jbNormal=" + jbNormal
                + ", jbPlc=" + jbPlc + ", jbCng=" + jbCng + ", jbBlank=" + jbBlank + ", jbFec=" + jbFec
                + ", jbMiss=" + jbMiss + ", jbDelay=" + jbDelay + "}";
    }
}
