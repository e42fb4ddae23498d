/*
 * Collects receive-side audio figures: volume, counts of gap, normal, plc and out-of-date packets,
 * a freeze rate, total stall time, and a set of jitter-buffer counters and a delay. obtain hands
 * out an object reused from a static pool of at most two soft references, or a new one, and reset
 * returns it to its start state. Setters fill it and getters read fields back. recycle returns it
 * to the pool, with one lock around both pool calls.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public final class AudioRxInfo {
    private int volume;//音量
    private long gapPacketCount;     /**< 音频包丢包总个数 */
    private long normalPacketCount;    /**< 收到的音频正常包个数 */
    private long plcPacketCount;     /**< 音频plc包个数 */
    private long outdataPacketCount;    /**< 音频过期包个数 */
    private long freezeSessionRate;
    /**
     * Starts at -1 rather than 0, and reset restores -1; readers must treat -1 as "not set since
     * obtain", because 0 is a real stall time.
     */
    private long stuckTimeInterval = -1;//卡顿持续总时间
    private long jbFrameListSize;
    private long jbFrameListEffSize;
    private long jbPrefetch;
    private long jbEffLevel;
    private long jbNormal;
    private long jbPlc;
    private long jbCng;
    private long jbBlank;
    private long jbFec;
    private long jbMiss;
    private long jbBuffering;
    private long jbBufferEmpty;
    private long jbBufferDelay;

    // for pool
    private static Queue<SoftReference<AudioRxInfo>> pool = new ArrayDeque<>(2);
    /**
     * Guards the static pool in obtain and recycle, because ArrayDeque is not synchronized.
     */
    private static final Object lock = new Object();

    private AudioRxInfo() {
    }

    @CalledByNative
    public static AudioRxInfo obtain() {
        synchronized (lock) {
            AudioRxInfo audioRxInfo = null;

            // A cleared soft reference is still polled; get() then returns null and a new object
            // is made, leaving any later entry for the next call.
            if (pool.size() > 0) {
                audioRxInfo = pool.poll().get();
            }
            if (audioRxInfo == null) {
                audioRxInfo = new AudioRxInfo();
            }
            // Applied to new and reused objects alike, so every hand-out starts from the same
            // values, including -1 for the stall time.
            audioRxInfo.reset();
            return audioRxInfo;
        }
    }

    /**
     * Restores all twenty fields: zero for every field but stuckTimeInterval, which goes back to
     * -1 to match its declaration. A field added to the class must be restored here, or pooled
     * objects will keep stale values.
     */
    private void reset(){
        volume = 0;
        gapPacketCount = 0;
        normalPacketCount = 0;
        plcPacketCount = 0;
        outdataPacketCount = 0;
        freezeSessionRate = 0;
        stuckTimeInterval = -1;
        jbFrameListSize = 0;
        jbFrameListEffSize = 0;
        jbPrefetch = 0;
        jbEffLevel = 0;
        jbNormal = 0;
        jbPlc = 0;
        jbCng = 0;
        jbBlank = 0;
        jbFec = 0;
        jbMiss = 0;
        jbBuffering = 0;
        jbBufferEmpty = 0;
        jbBufferDelay = 0;
    }

    public long getGapPacketCount() {
        return gapPacketCount;
    }

    public long getNormalPacketCount() {
        return normalPacketCount;
    }

    public long getPlcPacketCount() {
        return plcPacketCount;
    }

    public long getOutdataPacketCount() {
        return outdataPacketCount;
    }

    public long getFreezeSessionRate() {
        return freezeSessionRate;
    }

    /**
     * Returns -1 when no setter call has stored a value since the last obtain.
     */
    public long getStuckTimeInterval() {
        return stuckTimeInterval;
    }

    public long getJbFrameListSize() {
        return jbFrameListSize;
    }

    public long getJbEffLevel() {
        return jbEffLevel;
    }

    public long getJbNormal() {
        return jbNormal;
    }

    public long getJbPlc() {
        return jbPlc;
    }

    public long getJbCng() {
        return jbCng;
    }

    public long getJbBlank() {
        return jbBlank;
    }

    public long getJbFec() {
        return jbFec;
    }

    public long getJbMiss() {
        return jbMiss;
    }

    public long getJbBufferDelay() {
        return jbBufferDelay;
    }

    /**
     * Pools this object only while fewer than two are queued; it is not reset here, and a later
     * obtain may reissue it, so the caller must drop it after this call.
     */
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /* for jni */
    @CalledByNative public void setFreezeSessionRate(long freezeSessionRate) {
        this.freezeSessionRate = freezeSessionRate;
    }

    @CalledByNative public void setGapPacketCount(long gapPacketCount) {
        this.gapPacketCount = gapPacketCount;
    }

    @CalledByNative public void setJbBlank(long jbBlank) {
        this.jbBlank = jbBlank;
    }

    @CalledByNative public void setJbBufferDelay(long jbBufferDelay) {
        this.jbBufferDelay = jbBufferDelay;
    }

    @CalledByNative public void setJbBufferEmpty(long jbBufferEmpty) {
        this.jbBufferEmpty = jbBufferEmpty;
    }

    @CalledByNative public void setJbBuffering(long jbBuffering) {
        this.jbBuffering = jbBuffering;
    }

    @CalledByNative public void setJbCng(long jbCng) {
        this.jbCng = jbCng;
    }

    @CalledByNative public void setJbEffLevel(long jbEffLevel) {
        this.jbEffLevel = jbEffLevel;
    }

    @CalledByNative public void setJbFec(long jbFec) {
        this.jbFec = jbFec;
    }

    @CalledByNative public void setJbFrameListEffSize(long jbFrameListEffSize) {
        this.jbFrameListEffSize = jbFrameListEffSize;
    }

    @CalledByNative public void setJbFrameListSize(long jbFrameListSize) {
        this.jbFrameListSize = jbFrameListSize;
    }

    @CalledByNative public void setJbMiss(long jbMiss) {
        this.jbMiss = jbMiss;
    }

    @CalledByNative public void setJbNormal(long jbNormal) {
        this.jbNormal = jbNormal;
    }

    @CalledByNative public void setJbPlc(long jbPlc) {
        this.jbPlc = jbPlc;
    }

    @CalledByNative public void setJbPrefetch(long jbPrefetch) {
        this.jbPrefetch = jbPrefetch;
    }

    @CalledByNative public void setNormalPacketCount(long normalPacketCount) {
        this.normalPacketCount = normalPacketCount;
    }

    @CalledByNative public void setOutdataPacketCount(long outdataPacketCount) {
        this.outdataPacketCount = outdataPacketCount;
    }

    @CalledByNative public void setPlcPacketCount(long plcPacketCount) {
        this.plcPacketCount = plcPacketCount;
    }

    /**
     * Passing -1 restores the unset marker; any other value, 0 included, is returned by the getter
     * as given.
     */
    @CalledByNative public void setStuckTimeInterval(long stuckTimeInterval) {
        this.stuckTimeInterval = stuckTimeInterval;
    }

    /**
     * volume is the only int field; the others are long, so the native-side signatures differ.
     */
    @CalledByNative public void setVolume(int volume) {
        this.volume = volume;
    }
}
