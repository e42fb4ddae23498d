/*
 * Proxy value interface for StatsSerializer that mixes boolean, int and long items. The setters
 * only store values, and the item names become the JSON column keys. The v_sub item starts false
 * in its annotation, and the numeric items start at zero.
 */
package com.netease.nrtc.monitor.statistics.record.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineBoolean;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineInt;
import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Receive-side video figures of one user in one sample.
 */
public interface VideoStats {
    @StatisticDefineLong(name = "uid", defaultValue = 0)
    void setUid(long uid);

    @StatisticDefineBoolean(name = "v_sub", defaultValue = false)
    void setSubscribed(boolean subscribed);

    @StatisticDefineInt(name = "v_recv", defaultValue = 0)
    void setReceivedPackets(int count);

    @StatisticDefineInt(name = "v_dec", defaultValue = 0)
    void setDecodedPackets(int count);

    @StatisticDefineLong(name = "av_diff", defaultValue = 0)
    void setAvTimestampDiff(long ms);
}
