/*
 * Holds one snapshot of a call's audio and video statistics as public mutable fields, plus a
 * session state code taken from State. fork copies every field into a new instance, so later
 * writes to the original do not change the copy. isSessionStopped reads only the state code, and
 * printStats writes the numbers as four text lines to an android.util.Printer.
 */
package com.netease.nrtc.sdk.common.statistics;

import android.util.Printer;

public class SessionStats {

    /**
     * These are plain int constants rather than an enum. sessionState holds one of them, and of
     * these only STOPPED is tested by isSessionStopped.
     */
    public interface State {
        /**
         * 音视频会话正常运行
         */
        int RUNNING = 0;

        /**
         * 本端主动离开音视频会话
         */
        int SELF_LEAVING = 1;

        /**
         * 音视频会话已停止
         */
        int STOPPED = 2;
    }

    public int audioFreeze;        ///< 语音卡顿的次数
    public int audioGapPacket;     ///< 语音gap包的数量
    public int audioTotalPacket;   ///< 语音总包数量
    public int rxAudioPacketsPerSecond; ///< 每秒收包的数量（音频）
    public int txAudioPacketsPerSecond; ///< 每秒发包的数量（音频）
    public int rxVideoPacketsPerSecond; ///< 每秒收包的数量（视频）
    public int txVideoPacketsPerSecond; ///< 每秒发包的数量（视频）
    public long txAudioEncodedBitrate;    ///< 音频编码后的码率 kbps
    public long txVideoEncodedBitrate;    ///< 视频编码后的码率 kbps
    public long txAudioSentBitrate;       ///< 音频发送的码率 kbps
    public long txVideoSentBitrate;       ///< 视频发送的码率 kbps
    public long rxBytes;                 ///< 收到的字节数（音视频）
    public long txBytes;                 ///< 发送的字节数（音视频）
    public long appCpuFreq;       ///< 应用使用的cpu频率（khz）
    public long appMemoryUse;     ///< 应用使用的内存（mb）
    public long sysMemoryAvailable; ///< 系统可用的内存（mb）
    public long sessionDuration;       ///< 通话时长 ms
    /**
     * These deprecated fields are still copied by fork and printed by printStats, so removing one
     * means editing both methods.
     */
    @Deprecated
    public int sysCpuRate;         ///< 系统cpu的使用率（已废弃）
    @Deprecated
    public int appCpuRate;         ///< 应用cpu的使用率（已废弃）

    /**
     *  会话状态
     *  {@link SessionStats.State}
     */
    public int sessionState = State.RUNNING;

    /**
     * The copy is made field by field, and every field is a primitive, so the copy shares nothing
     * with this instance. A field added to the class must also be assigned here, or the fork will
     * keep the field's default value.
     */
    public SessionStats fork() {
        SessionStats forked = new SessionStats();
        forked.sessionState = sessionState;
        forked.audioFreeze = audioFreeze;
        forked.audioGapPacket = audioGapPacket;
        forked.audioTotalPacket = audioTotalPacket;
        forked.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        forked.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        forked.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        forked.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
        forked.txAudioEncodedBitrate = txAudioEncodedBitrate;
        forked.txVideoEncodedBitrate = txVideoEncodedBitrate;
        forked.txAudioSentBitrate = txAudioSentBitrate;
        forked.txVideoSentBitrate = txVideoSentBitrate;
        forked.rxBytes = rxBytes;
        forked.txBytes = txBytes;
        forked.appCpuFreq = appCpuFreq;
        forked.appCpuRate = appCpuRate;
        forked.appMemoryUse = appMemoryUse;
        forked.sysMemoryAvailable = sysMemoryAvailable;
        forked.sessionDuration = sessionDuration;
        forked.sysCpuRate = sysCpuRate;
        return forked;
    }

    /**
     * 是否会话已经停止
     * @return true 已停止 false 未停止
     */
    public boolean isSessionStopped() {
        // RUNNING (0) and SELF_LEAVING (1) both return false, as does any other code except 2.
        return sessionState == State.STOPPED;
    }

    /**
     * 打印会话统计数据
     * @param printer android.util.Printer
     */
    public void printStats(Printer printer) {
        // Each %s prints the boxed int or long through its toString, so rxBytes = 1500 appears as
        // "rx:1500 bytes". The printer must be non-null, because println is called on it directly.
        printer.println(String.format("a_freezed:%s, a_gap:%s, a_packet:%s, rx:%s bytes, tx:%s bytes",
                 audioFreeze, audioGapPacket, audioTotalPacket, rxBytes, txBytes));

        printer.println(String.format("rx_a_pps:%s, tx_a_pps:%s, tx_a_enc_rate:%s kbps, tx_a_sen_rate:%s kbps",
                rxAudioPacketsPerSecond, txAudioPacketsPerSecond, txAudioEncodedBitrate, txAudioSentBitrate));
        printer.println(String.format("rx_v_pps:%s, tx_v_pps:%s, tx_v_enc_rate:%s kbps, tx_v_sen_rate:%s kbps",
                rxVideoPacketsPerSecond, txVideoPacketsPerSecond, txVideoEncodedBitrate, txVideoSentBitrate));
        // The CPU frequency is shown in kHz and the memory figures in MB, as stored; no unit
        // conversion is done.
        printer.println(String.format("duration:%s ms, sys_cpu:%s, app_cpu:%s, cpu_freq:%s khz," +
                " app_mem:%s mb, mem_available:%s mb", sessionDuration, sysCpuRate, appCpuRate, appCpuFreq,
                appMemoryUse, sysMemoryAvailable));
    }
}
