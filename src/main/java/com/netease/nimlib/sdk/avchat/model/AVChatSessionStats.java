/*
 * Call statistics snapshot built by fork, which copies every field of an engine SessionStats into
 * a new instance. Because all fields are primitive ints and longs, later updates to the engine
 * object never reach a snapshot already handed to an observer.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.common.statistics.SessionStats;

/**
 * 通话的统计数据，每次回调都是引擎数据的一份拷贝。
 */
public class AVChatSessionStats {
    public int audioFreeze;
    public int audioGapPacket;
    public int audioTotalPacket;
    public int rxAudioPacketsPerSecond;
    public int txAudioPacketsPerSecond;
    public int rxVideoPacketsPerSecond;
    public int txVideoPacketsPerSecond;
    public long txAudioEncodedBitrate;
    public long txVideoEncodedBitrate;
    public long txAudioSentBitrate;
    public long txVideoSentBitrate;
    public long rxBytes;
    public long txBytes;
    public long appCpuFreq;
    public long appMemoryUse;
    public long sysMemoryAvailable;
    public long sessionDuration;
    public int sysCpuRate;
    public int appCpuRate;
    public int sessionState;

    /**
     * s must not be null. Each of the twenty fields is copied by value; for example, rxBytes 1024
     * in s gives rxBytes 1024 here, and that value stays put when s changes. A field added to this
     * class without a matching line below stays at zero.
     */
    public static AVChatSessionStats fork(SessionStats s) {
        AVChatSessionStats f = new AVChatSessionStats();
        f.audioFreeze = s.audioFreeze;
        f.audioGapPacket = s.audioGapPacket;
        f.audioTotalPacket = s.audioTotalPacket;
        f.rxAudioPacketsPerSecond = s.rxAudioPacketsPerSecond;
        f.txAudioPacketsPerSecond = s.txAudioPacketsPerSecond;
        f.rxVideoPacketsPerSecond = s.rxVideoPacketsPerSecond;
        f.txVideoPacketsPerSecond = s.txVideoPacketsPerSecond;
        f.txAudioEncodedBitrate = s.txAudioEncodedBitrate;
        f.txVideoEncodedBitrate = s.txVideoEncodedBitrate;
        f.txAudioSentBitrate = s.txAudioSentBitrate;
        f.txVideoSentBitrate = s.txVideoSentBitrate;
        f.rxBytes = s.rxBytes;
        f.txBytes = s.txBytes;
        f.appCpuFreq = s.appCpuFreq;
        f.appMemoryUse = s.appMemoryUse;
        f.sysMemoryAvailable = s.sysMemoryAvailable;
        f.sessionDuration = s.sessionDuration;
        f.sysCpuRate = s.sysCpuRate;
        f.appCpuRate = s.appCpuRate;
        f.sessionState = s.sessionState;
        return f;
    }
}
