/*
 * Holds one set of statistics about a remote client in a pooled object. obtain() returns a zeroed
 * instance, the setters fill it, the getters read it, and recycle() offers it back to a static
 * pool of at most two soft-referenced entries. The shared lock guards only the pool; instance
 * fields are accessed without synchronization. Reuse depends on the garbage collector not having
 * cleared a pooled entry before obtain() polls it.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@CalledByNative
public final class RemoteClientStats {

    /**
     * Capped at two entries by recycle(). The collector may clear an entry's referent before
     * obtain() reaches it.
     */
    private static Queue<SoftReference<RemoteClientStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    /**
     * Polls a soft reference, allocates if the pool was empty or the referent was cleared, then
     * resets. Example: with one cleared entry pooled, the entry is consumed and a new object is
     * returned.
     */
    public static @CalledByNative RemoteClientStats obtain() {
        synchronized (lock) {
            RemoteClientStats out = null;
            if (pool.size() > 0) {
                out = pool.poll().get();
            }
            if (out == null) {
                out = new RemoteClientStats();
            }
            // Required because recycle() keeps the previous values. Without it, a reused instance
            // would report the last client's numbers.
            out.reset();
            return out;
        }
    }

    private long audioRcvBytes;
    private long videoRcvBytes;
    private int videoFrameNetDelayMax;
    private int videoFrameNetDelayMin;
    private int videoFrameRecoverRatio;
    private long videoRedundancyRate;
    private int videoFrameKMin;
    /**
     * Three zero slots initially. setNetworkReorderDistribution() can replace it with an array of
     * a different length.
     */
    private int[] networkReorderDistribution = new int[3];
    private int videoNotRecoverGapMax;
    private int videoIFrameBeforRecoverSuccessMax;
    private int videoLossRate;
    private int audioLossRate;
    private int videoRetransmitFailedCount;
    private int videoArqDelay;
    private int audioRetransmitFailedCount;
    private int audioArqDelay;

    /**
     * Clears the currently held reorder array in place, so an array installed by a caller is
     * zeroed too. A null array makes this throw NullPointerException from within obtain().
     */
    private void reset() {
        audioRcvBytes = 0;
        videoRcvBytes = 0;
        videoFrameNetDelayMax = 0;
        videoFrameNetDelayMin = 0;
        videoFrameRecoverRatio = 0;
        videoRedundancyRate = 0;
        videoFrameKMin = 0;
        videoNotRecoverGapMax = 0;
        videoIFrameBeforRecoverSuccessMax = 0;
        videoLossRate = 0;
        audioLossRate = 0;
        Arrays.fill(networkReorderDistribution, 0);
        videoRetransmitFailedCount = 0;
        videoArqDelay = 0;
        audioRetransmitFailedCount = 0;
        audioArqDelay = 0;
    }

    private RemoteClientStats() {}

    public long getAudioRcvBytes() {
        return audioRcvBytes;
    }

    public long getVideoRcvBytes() {
        return videoRcvBytes;
    }

    public int getVideoFrameNetDelayMax() {
        return videoFrameNetDelayMax;
    }

    public int getVideoFrameNetDelayMin() {
        return videoFrameNetDelayMin;
    }

    public int getVideoFrameRecoverRatio() {
        return videoFrameRecoverRatio;
    }

    public long getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    public int getVideoFrameKMin() {
        return videoFrameKMin;
    }

    /**
     * Returns the internal array, not a copy, so writing into it updates this snapshot.
     */
    public @CalledByNative int[] getNetworkReorderDistribution() {
        return networkReorderDistribution;
    }

    public int getVideoNotRecoverGapMax() {
        return videoNotRecoverGapMax;
    }

    public int getVideoIFrameBeforRecoverSuccessMax() {
        return videoIFrameBeforRecoverSuccessMax;
    }

    public int getVideoLossRate() {
        return videoLossRate;
    }

    public int getAudioLossRate() {
        return audioLossRate;
    }

    public int getVideoRetransmitFailedCount() {
        return videoRetransmitFailedCount;
    }

    public int getVideoArqDelay() {
        return videoArqDelay;
    }

    public int getAudioRetransmitFailedCount() {
        return audioRetransmitFailedCount;
    }

    public int getAudioArqDelay() {
        return audioArqDelay;
    }

    /**
     * Does not clear fields. A third instance recycled while two are pooled is dropped. The object
     * must not be used afterwards, since obtain() may reset it and hand it to another caller.
     */
    public @CalledByNative void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    public @CalledByNative void setAudioArqDelay(int audioArqDelay) {
        this.audioArqDelay = audioArqDelay;
    }

    public @CalledByNative void setAudioLossRate(int audioLossRate) {
        this.audioLossRate = audioLossRate;
    }

    public @CalledByNative void setAudioRcvBytes(long audioRcvBytes) {
        this.audioRcvBytes = audioRcvBytes;
    }

    public @CalledByNative void setAudioRetransmitFailedCount(int audioRetransmitFailedCount) {
        this.audioRetransmitFailedCount = audioRetransmitFailedCount;
    }

    /**
     * Keeps the caller's reference without copying it or checking its length against 3.
     */
    public @CalledByNative void setNetworkReorderDistribution(int[] networkReorderDistribution) {
        this.networkReorderDistribution = networkReorderDistribution;
    }

    public @CalledByNative void setVideoArqDelay(int videoArqDelay) {
        this.videoArqDelay = videoArqDelay;
    }

    public @CalledByNative void setVideoFrameKMin(int videoFrameKMin) {
        this.videoFrameKMin = videoFrameKMin;
    }

    public @CalledByNative void setVideoFrameNetDelayMax(int videoFrameNetDelayMax) {
        this.videoFrameNetDelayMax = videoFrameNetDelayMax;
    }

    public @CalledByNative void setVideoFrameNetDelayMin(int videoFrameNetDelayMin) {
        this.videoFrameNetDelayMin = videoFrameNetDelayMin;
    }

    public @CalledByNative void setVideoFrameRecoverRatio(int videoFrameRecoverRatio) {
        this.videoFrameRecoverRatio = videoFrameRecoverRatio;
    }

    public @CalledByNative void setVideoIFrameBeforRecoverSuccessMax(int videoIFrameBeforRecoverSuccessMax) {
        this.videoIFrameBeforRecoverSuccessMax = videoIFrameBeforRecoverSuccessMax;
    }

    public @CalledByNative void setVideoLossRate(int videoLossRate) {
        this.videoLossRate = videoLossRate;
    }

    public @CalledByNative void setVideoNotRecoverGapMax(int videoNotRecoverGapMax) {
        this.videoNotRecoverGapMax = videoNotRecoverGapMax;
    }

    public @CalledByNative void setVideoRcvBytes(long videoRcvBytes) {
        this.videoRcvBytes = videoRcvBytes;
    }

    /**
     * Takes a long, unlike the int setter of the same name on NetStatInfo, so values beyond int
     * range are stored unchanged.
     */
    public @CalledByNative void setVideoRedundancyRate(long videoRedundancyRate) {
        this.videoRedundancyRate = videoRedundancyRate;
    }

    public @CalledByNative void setVideoRetransmitFailedCount(int videoRetransmitFailedCount) {
        this.videoRetransmitFailedCount = videoRetransmitFailedCount;
    }
}
