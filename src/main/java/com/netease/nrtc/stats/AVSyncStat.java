/*
 * Holds one snapshot of audio/video sync figures: sync delay and offset, the largest timestamp
 * gaps in each direction, audio jitter-buffer extra delay, video speed-up and slow-down counts at
 * three strengths, audio speed-up and slow-down counts, and decode-only frame counts. Instances
 * come only from obtain, which reuses a pooled object if one survives or builds a new one, and
 * zeroes it either way. The setters then fill it field by field, and the getters or copyFrom read
 * it back. recycle returns it to a static pool of at most two soft references, and both pool calls
 * share one lock so they can run on different threads.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public class AVSyncStat {

    /**
     * syncDelay and syncOffset are changed only by reset and their setters; copyFrom leaves them
     * untouched, so after a copy they keep whatever the target already held.
     */
    private long syncDelay;
    private long syncOffset;
    private long maxVideoAudioTimestampDiff;
    private long maxAudioVideoTimestampDiff;
    private long audioJitterbufferExtraDelay;
    private long videoAccelerateFastNum;	/**< video加速时快加速的次数 */
    private long videoAccelerateMediumNum;	/**< video加速时中加速的次数 */
    private long videoAccelerateSlowNum;	/**< video加速时慢加速的次数 */
    private long videoDecelerateFastNum;	/**< video减速时快减速的次数 */
    private long videoDecelerateMediumNum;	/**< video减速时中减速的次数 */
    private long videoDecelerateSlowNum;	/**< video减速时慢减速的次数 */
    private long audioAccelerateNum;		/**< audio加速的次数 */
    private long audioDecelerateNum;		/**< audio减速的次数 */
    private long decodeOnlyFrames;		/**< 当前时间间隔内只解码不渲染的帧数 */
    private long totalDecodeOnlyFrames;	/**< 总的只解码不渲染的帧数 */

    // for pool
    private static Queue<SoftReference<AVSyncStat>> pool = new ArrayDeque<>(2);
    /**
     * Guards the static pool in both obtain and recycle, because ArrayDeque is not synchronized;
     * the deque's capacity of 2 is only its initial size, and the real cap is the size check in
     * recycle.
     */
    private static final Object lock = new Object();

    /**
     * Private so that instances are created only through obtain, which always zeroes them before
     * handing them out.
     */
    private AVSyncStat() {
    }

    /**
     * Zeroes all fifteen fields; obtain calls this on every object it returns, new or reused, so a
     * reused object never shows the previous snapshot; a newly added field must be cleared here
     * too.
     */
    private void reset() {
        syncDelay = 0;
        syncOffset = 0;
        maxVideoAudioTimestampDiff = 0;
        maxAudioVideoTimestampDiff = 0;
        audioJitterbufferExtraDelay = 0;
        videoAccelerateFastNum = 0;
        videoAccelerateMediumNum = 0;
        videoAccelerateSlowNum = 0;
        videoDecelerateFastNum = 0;
        videoDecelerateMediumNum = 0;
        videoDecelerateSlowNum = 0;
        audioAccelerateNum = 0;
        audioDecelerateNum = 0;
        decodeOnlyFrames = 0;
        totalDecodeOnlyFrames = 0;
    }

    @CalledByNative
    public static AVSyncStat obtain() {
        synchronized (lock) {
            AVSyncStat avSyncStat = null;

            // A soft reference cleared by the garbage collector is still polled and removed; get()
            // then yields null and a new object is built, without trying the next entry. Example:
            // pool [cleared, B] gives a fresh object now and B on the next call.
            if (pool.size() > 0) {
                avSyncStat = pool.poll().get();
            }
            if (avSyncStat == null) {
                avSyncStat = new AVSyncStat();
            }
            avSyncStat.reset();
            return avSyncStat;
        }
    }

    public long getMaxVideoAudioTimestampDiff() {
        return maxVideoAudioTimestampDiff;
    }

    public void setSyncDelay(long syncDelay) {
        this.syncDelay = syncDelay;
    }

    /**
     * Copies thirteen fields from other into this object, one by one, with no locking; other must
     * not be null, since its fields are read directly, and other keeps its own values.
     */
    public void copyFrom(AVSyncStat other) {
        maxVideoAudioTimestampDiff = other.maxVideoAudioTimestampDiff;
        maxAudioVideoTimestampDiff = other.maxAudioVideoTimestampDiff;
        audioJitterbufferExtraDelay = other.audioJitterbufferExtraDelay;
        videoAccelerateFastNum = other.videoAccelerateFastNum;
        videoAccelerateMediumNum = other.videoAccelerateMediumNum;
        videoAccelerateSlowNum = other.videoAccelerateSlowNum;
        videoDecelerateFastNum = other.videoDecelerateFastNum;
        videoDecelerateMediumNum = other.videoDecelerateMediumNum;
        videoDecelerateSlowNum = other.videoDecelerateSlowNum;
        audioAccelerateNum = other.audioAccelerateNum;
        audioDecelerateNum = other.audioDecelerateNum;
        decodeOnlyFrames = other.decodeOnlyFrames;
        totalDecodeOnlyFrames = other.totalDecodeOnlyFrames;
    }

    public long getMaxAudioVideoTimestampDiff() {
        return maxAudioVideoTimestampDiff;
    }

    public void setSyncOffset(long syncOffset) {
        this.syncOffset = syncOffset;
    }

    public long getAudioJitterbufferExtraDelay() {
        return audioJitterbufferExtraDelay;
    }

    public long getVideoAccelerateFastNum() {
        return videoAccelerateFastNum;
    }

    public long getVideoAccelerateMediumNum() {
        return videoAccelerateMediumNum;
    }

    public long getVideoAccelerateSlowNum() {
        return videoAccelerateSlowNum;
    }

    public long getVideoDecelerateFastNum() {
        return videoDecelerateFastNum;
    }

    public long getVideoDecelerateMediumNum() {
        return videoDecelerateMediumNum;
    }

    public long getVideoDecelerateSlowNum() {
        return videoDecelerateSlowNum;
    }

    public long getAudioAccelerateNum() {
        return audioAccelerateNum;
    }

    public long getAudioDecelerateNum() {
        return audioDecelerateNum;
    }

    public long getDecodeOnlyFrames() {
        return decodeOnlyFrames;
    }

    /**
     * Queues this object for reuse only while fewer than two are pooled; otherwise the call does
     * nothing and the object is left to the garbage collector. It is not reset here, and a later
     * obtain may hand it out again and zero it, so the caller must stop using it after this call.
     */
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    // set calledByNative
    @CalledByNative public void setAudioAccelerateNum(long audioAccelerateNum) {
        this.audioAccelerateNum = audioAccelerateNum;
    }

    /**
     * Each setter stores its argument unchecked, so negative or inconsistent counts reach the
     * getters and copyFrom unchanged.
     */
    @CalledByNative public void setAudioDecelerateNum(long audioDecelerateNum) {
        this.audioDecelerateNum = audioDecelerateNum;
    }

    @CalledByNative public void setAudioJitterbufferExtraDelay(long audioJitterbufferExtraDelay) {
        this.audioJitterbufferExtraDelay = audioJitterbufferExtraDelay;
    }

    @CalledByNative public void setDecodeOnlyFrames(long decodeOnlyFrames) {
        this.decodeOnlyFrames = decodeOnlyFrames;
    }

    @CalledByNative public void setMaxAudioVideoTimestampDiff(long maxAudioVideoTimestampDiff) {
        this.maxAudioVideoTimestampDiff = maxAudioVideoTimestampDiff;
    }

    @CalledByNative public void setMaxVideoAudioTimestampDiff(long maxVideoAudioTimestampDiff) {
        this.maxVideoAudioTimestampDiff = maxVideoAudioTimestampDiff;
    }

    /**
     * The total and per-interval decode-only counts are stored independently; nothing here keeps
     * the total at least as large as the interval figure.
     */
    @CalledByNative public void setTotalDecodeOnlyFrames(long totalDecodeOnlyFrames) {
        this.totalDecodeOnlyFrames = totalDecodeOnlyFrames;
    }

    @CalledByNative public void setVideoAccelerateFastNum(long videoAccelerateFastNum) {
        this.videoAccelerateFastNum = videoAccelerateFastNum;
    }

    @CalledByNative public void setVideoAccelerateMediumNum(long videoAccelerateMediumNum) {
        this.videoAccelerateMediumNum = videoAccelerateMediumNum;
    }

    @CalledByNative public void setVideoAccelerateSlowNum(long videoAccelerateSlowNum) {
        this.videoAccelerateSlowNum = videoAccelerateSlowNum;
    }

    @CalledByNative public void setVideoDecelerateFastNum(long videoDecelerateFastNum) {
        this.videoDecelerateFastNum = videoDecelerateFastNum;
    }

    @CalledByNative public void setVideoDecelerateMediumNum(long videoDecelerateMediumNum) {
        this.videoDecelerateMediumNum = videoDecelerateMediumNum;
    }

    @CalledByNative public void setVideoDecelerateSlowNum(long videoDecelerateSlowNum) {
        this.videoDecelerateSlowNum = videoDecelerateSlowNum;
    }
}
