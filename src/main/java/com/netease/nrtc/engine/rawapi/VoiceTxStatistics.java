/*
 * Holds only the local uid and its join timestamp, with a toString that prints both.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Sent-audio figures of the local uid.
 */
public class VoiceTxStatistics {
    public long uid;
    public long joinedTimestamp;

    @Override
    public String toString() {
        return "VoiceTxStatistics{uid=" + uid + ", joinedTimestamp=" + joinedTimestamp + "}";
    }
}
