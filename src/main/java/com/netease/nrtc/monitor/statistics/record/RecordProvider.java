/*
 * A single-method supplier of a StatsRecord, so a lambda can serve as one.
 */
package com.netease.nrtc.monitor.statistics.record;

/**
 * Hands out a StatsRecord to be reused while parsing serialized records.
 */
public interface RecordProvider {
    StatsRecord getRecord();
}
