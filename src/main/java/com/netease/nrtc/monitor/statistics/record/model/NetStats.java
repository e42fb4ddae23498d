/*
 * Proxy value interface for StatsSerializer with two long items; the uid and packets columns line
 * up by index, one entry per record.
 */
package com.netease.nrtc.monitor.statistics.record.model;

import com.netease.nrtc.monitor.statistics.anno.StatisticDefineLong;

/**
 * Receive-side packet totals of one user in one sample.
 */
public interface NetStats {
    @StatisticDefineLong(name = "uid", defaultValue = 0)
    void setUid(long uid);

    @StatisticDefineLong(name = "packets", defaultValue = 0)
    void setPackets(long count);
}
