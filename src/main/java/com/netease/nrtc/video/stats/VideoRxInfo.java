package com.netease.nrtc.video.stats;

/**
 * Received and decoded video counts of one remote user.
 */
public class VideoRxInfo {
    public long receivePacketCount;
    public long decodedPacketCount;
}
