/*
 * Tracks one uid's latest subscribe state and how many samples in the current period found it
 * subscribed.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Whether the video of one uid was subscribed, sampled once per statistics pass and counted per report.
 */
public class VideoRxSubscribeModel {
    public final long uid;
    public boolean subscribed;
    public int samples;
    public int subscribedSamples;

    public VideoRxSubscribeModel(long uid) {
        this.uid = uid;
    }

    /**
     * Each call is one sample: calls with true, false, true leave samples at 3, subscribedSamples
     * at 2 and subscribed true.
     */
    public void updateStatus(boolean subscribed) {
        this.subscribed = subscribed;
        samples++;
        if (subscribed) {
            subscribedSamples++;
        }
    }

    /**
     * Starts counting the next report period.
     */
    public void nextReportPoint() {
        // Leaves subscribed as it was; only the two counters restart.
        samples = 0;
        subscribedSamples = 0;
    }

    @Override
    public String toString() {
        return "VideoRxSubscribeModel{uid=" + uid + ", subscribed=" + subscribed + ", samples=" + samples
                + ", subscribedSamples=" + subscribedSamples + "}";
    }
}
