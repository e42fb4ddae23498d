/*
 * Records retransmission figures for video and audio side by side: failed retransmits, retransmit
 * delay, first and maximum nack intervals, and counts of total, retransmitted, FEC and
 * max-response packets. obtain gives a zeroed object, reused from a static pool of at most two
 * soft references when one is still alive. Setters fill it, and toString is the only way its
 * values are read out here. recycle returns it to the pool, and both pool calls lock one shared
 * object so they can run on different threads.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public final class ArqStats {
    /**
     * The sixteen fields come in mirrored video and audio sets of eight; when one is added, reset,
     * its setter and toString must be kept in step.
     */
    private long videoRetransmitFailedCount;//重传失败次数统计
    private long videoArqDelay;  //重转耗时
    private long videoMaxNackIntervalFirstTime; //第一次Nack发送间隔
    private long videoMaxNackInterval;//最大重传包间隔
    private long audioRetransmitFailedCount;//重传失败次数统计
    private long audioArqDelay;  //重转耗时
    private long audioMaxNackIntervalFirstTime; //第一次Nack发送间隔
    private long audioMaxNackInterval;//最大重传包间隔
    private long videoTotalPtks;
    private long videoArqPkts;
    private long videoFecPkts;
    private long videoMaxRespondPkts;
    private long audioTotalPtks;
    private long audioArqPkts;
    private long audioFecPkts;
    private long audioMaxRespondPkts;

    // for pool
    private static Queue<SoftReference<ArqStats>> pool = new ArrayDeque<>(2);
    /**
     * Guards the static pool in obtain and recycle, since ArrayDeque itself is not synchronized.
     */
    private static final Object lock = new Object();

    /**
     * Private so the only way to get an instance is obtain, which zeroes it first.
     */
    private ArqStats() {
    }

    /**
     * Zeroes all sixteen fields; because obtain calls this on every hand-out, values from an
     * earlier use never survive into the next.
     */
    private void reset(){
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        videoMaxNackIntervalFirstTime = 0;
        videoMaxNackInterval = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
        audioMaxNackIntervalFirstTime = 0;
        audioMaxNackInterval = 0;
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoFecPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioFecPkts = 0;
        audioMaxRespondPkts = 0;
    }

    @CalledByNative
    public static ArqStats obtain() {
        synchronized (lock) {
            ArqStats arqStats = null;
            // Example: with two entries where the first was cleared by the garbage collector, this
            // call polls it, gets null and builds a new object, and the second entry is returned
            // by the next call.
            if (pool.size() > 0) {
                arqStats = pool.poll().get();
            }
            if (arqStats == null) {
                arqStats = new ArqStats();
            }
            // Runs on new objects too; that is harmless because new fields already start at zero.
            arqStats.reset();
            return arqStats;
        }
    }

    /**
     * The size check caps the pool at two; a third recycled object is not queued and is left to
     * the garbage collector. The object is not reset here and may be reissued by obtain, so the
     * caller must drop it after this call.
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
    @CalledByNative public void setAudioArqDelay(long audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    /**
     * Setters take values as given with no check, so any long, negatives included, is stored and
     * printed.
     */
    @CalledByNative public void setAudioArqPkts(long audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    @CalledByNative public void setAudioFecPkts(long audioFecPkts) {
        this.audioFecPkts = audioFecPkts;
    }

    @CalledByNative public void setAudioMaxNackInterval(long audioMaxNackInterval) {
        this.audioMaxNackInterval = audioMaxNackInterval;
    }

    @CalledByNative public void setAudioMaxNackIntervalFirstTime(long audioMaxNackIntervalFirstTime) {
        this.audioMaxNackIntervalFirstTime = audioMaxNackIntervalFirstTime;
    }

    @CalledByNative public void setAudioMaxRespondPkts(long audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    @CalledByNative public void setAudioRetransmitFailedCount(long audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    @CalledByNative public void setAudioTotalPtks(long audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    @CalledByNative public void setVideoArqDelay(long videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    @CalledByNative public void setVideoArqPkts(long videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    @CalledByNative public void setVideoFecPkts(long videoFecPkts) {
        this.videoFecPkts = videoFecPkts;
    }

    @CalledByNative public void setVideoMaxNackInterval(long videoMaxNackInterval) {
        this.videoMaxNackInterval = videoMaxNackInterval;
    }

    @CalledByNative public void setVideoMaxNackIntervalFirstTime(long videoMaxNackIntervalFirstTime) {
        this.videoMaxNackIntervalFirstTime = videoMaxNackIntervalFirstTime;
    }

    @CalledByNative public void setVideoMaxRespondPkts(long videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    @CalledByNative public void setVideoRetransmitFailedCount(long videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }

    @CalledByNative public void setVideoTotalPtks(long videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    /**
     * Prints all sixteen fields in declaration order, video and audio blocks alternating as
     * declared.
     */
    @Override public String toString() {
        return "ArqStats{" +
                "videoRetransmitFailedCount=" + videoRetransmitFailedCount +
                ", videoArqDelay=" + videoArqDelay +
                ", videoMaxNackIntervalFirstTime=" + videoMaxNackIntervalFirstTime +
                ", videoMaxNackInterval=" + videoMaxNackInterval +
                ", audioRetransmitFailedCount=" + audioRetransmitFailedCount +
                ", audioArqDelay=" + audioArqDelay +
                ", audioMaxNackIntervalFirstTime=" + audioMaxNackIntervalFirstTime +
                ", audioMaxNackInterval=" + audioMaxNackInterval +
                ", videoTotalPtks=" + videoTotalPtks +
                ", videoArqPkts=" + videoArqPkts +
                ", videoFecPkts=" + videoFecPkts +
                ", videoMaxRespondPkts=" + videoMaxRespondPkts +
                ", audioTotalPtks=" + audioTotalPtks +
                ", audioArqPkts=" + audioArqPkts +
                ", audioFecPkts=" + audioFecPkts +
                ", audioMaxRespondPkts=" + audioMaxRespondPkts +
                '}';
    }
}
