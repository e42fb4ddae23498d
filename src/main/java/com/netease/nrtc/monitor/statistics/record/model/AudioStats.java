/*
 * Value interface for StatsSerializer. No class implements it: its setters are called on the proxy
 * from getStats(), and each one stores into the item named in its annotation. The item names
 * become the column keys in writeJson's output, where entry i of every column, uid included, comes
 * from record i. All defaults are zero.
 */
package com.netease.nrtc.monitor.statistics.record.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Receive-side audio figures of one user in one sample.
 */
public interface AudioStats {
    @StatisticDefineLong(name = "uid", defaultValue = 0)
    void setUid(long uid);

    @StatisticDefineInt(name = "a_gap", defaultValue = 0)
    void setGapPackets(int count);

    @StatisticDefineInt(name = "a_normal", defaultValue = 0)
    void setNormalPackets(int count);

    @StatisticDefineInt(name = "a_plc", defaultValue = 0)
    void setPlcPackets(int count);

    @StatisticDefineInt(name = "a_outdate", defaultValue = 0)
    void setOutOfDatePackets(int count);

    @StatisticDefineInt(name = "a_freeze", defaultValue = 0)
    void setFreezeRate(int rate);

    @StatisticDefineInt(name = "a_stuck", defaultValue = 0)
    void setStuckTime(int ms);

    @StatisticDefineInt(name = "jb_delay", defaultValue = 0)
    void setJitterBufferDelay(int ms);
}
