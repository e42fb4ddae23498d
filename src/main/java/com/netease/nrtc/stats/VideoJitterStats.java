/*
 * Holds one set of video jitter counters, intervals and frame ids in a pooled object. obtain()
 * returns a zeroed instance, the setters fill it, and recycle() offers it back to a static pool
 * capped at two soft-referenced entries. All 29 values are longs and the class holds no arrays, so
 * reset() just zeroes each field. Only four values have getters; the rest are written and cleared
 * here but not read within this class. The lock guards only the pool, not the instance fields.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public final class VideoJitterStats {

    /**
     * At most two entries, enforced in recycle(). An entry's referent can be cleared by the
     * collector at any time while it waits here.
     */
    private static Queue<SoftReference<VideoJitterStats>> pool = new ArrayDeque<>(2);
    private static final Object lock = new Object();

    /**
     * Takes the pooled entry at the head if there is one, falls back to a new instance when the
     * pool is empty or the entry was cleared, and always resets. Example: with two live entries
     * pooled, three calls return both of them and then one new object.
     */
    public static @CalledByNative VideoJitterStats obtain() {
        synchronized (lock) {
            VideoJitterStats out = null;
            if (pool.size() > 0) {
                out = pool.poll().get();
            }
            if (out == null) {
                out = new VideoJitterStats();
            }
            // recycle() stores instances with their old values, so this is what guarantees every
            // caller starts from all zeros.
            out.reset();
            return out;
        }
    }

    /**
     * Every field starts at zero and is zeroed again by reset(). A field added here must be added
     * there too.
     */
    private long inFrames;
    private long outFrames;
    private long inKeyFrames;
    private long outKeyFrames;
    private long inDropFrames;
    private long outDropFrames;
    private long outNullFrames;
    private long inClearBufferCount;
    private long invalidFrames;
    private long hitNextFrameCount;
    private long hitNextKeyFrameCount;
    private long hitGroupNormalCount;
    private long hitGroupLayer0Count;
    private long hitGroupLayer1Count;
    private long keyFrameCount;
    private long requestKeyFrameCount;
    private long minRecvInterval;
    private long maxRecvInterval;
    private long minDecodeInterval;
    private long maxDecodeInterval;
    private long recvPacketSize;
    /**
     * Minimum-style values such as this id and the min intervals also reset to 0, so a reading of
     * 0 can mean either "not set" or a genuine zero.
     */
    private long minFrameId;
    private long maxFrameId;
    private long sendPacketCount;
    private long lostOrderFrameCount;
    private long videoRenderDiffTimeOverLowLevelRation;
    private long videoRenderDiffTimeOverHighLevelRation;
    private long maxCacheTimeInBuffer;
    private long videoStuckTimes;

    /**
     * One of only four getters. It returns the last value set, or zero right after obtain().
     */
    public long getMaxDecodeInterval() {
        return maxDecodeInterval;
    }

    public long getVideoRenderDiffTimeOverLowLevelRation() {
        return videoRenderDiffTimeOverLowLevelRation;
    }

    public long getVideoRenderDiffTimeOverHighLevelRation() {
        return videoRenderDiffTimeOverHighLevelRation;
    }

    public long getVideoStuckTimes() {
        return videoStuckTimes;
    }

    /**
     * Must list every field, since this is the only place values left over from before recycle()
     * are cleared.
     */
    private void reset() {
        inFrames = 0;
        outFrames = 0;
        inKeyFrames = 0;
        outKeyFrames = 0;
        inDropFrames = 0;
        outDropFrames = 0;
        outNullFrames = 0;
        inClearBufferCount = 0;
        invalidFrames = 0;
        hitNextFrameCount = 0;
        hitNextKeyFrameCount = 0;
        hitGroupNormalCount = 0;
        hitGroupLayer0Count = 0;
        hitGroupLayer1Count = 0;
        keyFrameCount = 0;
        requestKeyFrameCount = 0;
        minRecvInterval = 0;
        maxRecvInterval = 0;
        minDecodeInterval = 0;
        maxDecodeInterval = 0;
        recvPacketSize = 0;
        minFrameId = 0;
        maxFrameId = 0;
        sendPacketCount = 0;
        lostOrderFrameCount = 0;
        videoRenderDiffTimeOverLowLevelRation = 0;
        videoRenderDiffTimeOverHighLevelRation = 0;
        maxCacheTimeInBuffer = 0;
        videoStuckTimes = 0;
    }

    /**
     * Private so that every instance is created through obtain() and is reset before use.
     */
    private VideoJitterStats() {}

    /**
     * Offers this instance back without clearing it. When two entries are already pooled the
     * instance is dropped. Callers must not touch it afterwards, because a later obtain() may
     * reset it and hand it to someone else.
     */
    public @CalledByNative void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Plain assignment with no range check; negative or out-of-order values are stored as given.
     */
    public @CalledByNative void setHitGroupLayer0Count(long hitGroupLayer0Count) {
        this.hitGroupLayer0Count = hitGroupLayer0Count;
    }

    public @CalledByNative void setHitGroupLayer1Count(long hitGroupLayer1Count) {
        this.hitGroupLayer1Count = hitGroupLayer1Count;
    }

    public @CalledByNative void setHitGroupNormalCount(long hitGroupNormalCount) {
        this.hitGroupNormalCount = hitGroupNormalCount;
    }

    public @CalledByNative void setHitNextFrameCount(long hitNextFrameCount) {
        this.hitNextFrameCount = hitNextFrameCount;
    }

    public @CalledByNative void setHitNextKeyFrameCount(long hitNextKeyFrameCount) {
        this.hitNextKeyFrameCount = hitNextKeyFrameCount;
    }

    public @CalledByNative void setInClearBufferCount(long inClearBufferCount) {
        this.inClearBufferCount = inClearBufferCount;
    }

    public @CalledByNative void setInDropFrames(long inDropFrames) {
        this.inDropFrames = inDropFrames;
    }

    public @CalledByNative void setInFrames(long inFrames) {
        this.inFrames = inFrames;
    }

    public @CalledByNative void setInKeyFrames(long inKeyFrames) {
        this.inKeyFrames = inKeyFrames;
    }

    public @CalledByNative void setInvalidFrames(long invalidFrames) {
        this.invalidFrames = invalidFrames;
    }

    public @CalledByNative void setKeyFrameCount(long keyFrameCount) {
        this.keyFrameCount = keyFrameCount;
    }

    public @CalledByNative void setLostOrderFrameCount(long lostOrderFrameCount) {
        this.lostOrderFrameCount = lostOrderFrameCount;
    }

    public @CalledByNative void setMaxCacheTimeInBuffer(long maxCacheTimeInBuffer) {
        this.maxCacheTimeInBuffer = maxCacheTimeInBuffer;
    }

    public @CalledByNative void setMaxDecodeInterval(long maxDecodeInterval) {
        this.maxDecodeInterval = maxDecodeInterval;
    }

    /**
     * Nothing checks that this stays at or above minFrameId. Each is stored independently.
     */
    public @CalledByNative void setMaxFrameId(long maxFrameId) {
        this.maxFrameId = maxFrameId;
    }

    public @CalledByNative void setMaxRecvInterval(long maxRecvInterval) {
        this.maxRecvInterval = maxRecvInterval;
    }

    public @CalledByNative void setMinDecodeInterval(long minDecodeInterval) {
        this.minDecodeInterval = minDecodeInterval;
    }

    public @CalledByNative void setMinFrameId(long minFrameId) {
        this.minFrameId = minFrameId;
    }

    public @CalledByNative void setMinRecvInterval(long minRecvInterval) {
        this.minRecvInterval = minRecvInterval;
    }

    public @CalledByNative void setOutDropFrames(long outDropFrames) {
        this.outDropFrames = outDropFrames;
    }

    public @CalledByNative void setOutFrames(long outFrames) {
        this.outFrames = outFrames;
    }

    public @CalledByNative void setOutKeyFrames(long outKeyFrames) {
        this.outKeyFrames = outKeyFrames;
    }

    public @CalledByNative void setOutNullFrames(long outNullFrames) {
        this.outNullFrames = outNullFrames;
    }

    public @CalledByNative void setRecvPacketSize(long recvPacketSize) {
        this.recvPacketSize = recvPacketSize;
    }

    public @CalledByNative void setRequestKeyFrameCount(long requestKeyFrameCount) {
        this.requestKeyFrameCount = requestKeyFrameCount;
    }

    public @CalledByNative void setSendPacketCount(long sendPacketCount) {
        this.sendPacketCount = sendPacketCount;
    }

    /**
     * The setter and getter both keep the field's "Ration" spelling, so anything resolving these
     * methods by name must match it exactly.
     */
    public @CalledByNative void setVideoRenderDiffTimeOverHighLevelRation(long
                                                                                  videoRenderDiffTimeOverHighLevelRation) {
        this.videoRenderDiffTimeOverHighLevelRation = videoRenderDiffTimeOverHighLevelRation;
    }

    public @CalledByNative void setVideoRenderDiffTimeOverLowLevelRation(long
                                                                                 videoRenderDiffTimeOverLowLevelRation) {
        this.videoRenderDiffTimeOverLowLevelRation = videoRenderDiffTimeOverLowLevelRation;
    }

    /**
     * Overwrites rather than adds, so the caller supplies the running total and each call replaces
     * the previous one.
     */
    public @CalledByNative void setVideoStuckTimes(long videoStuckTimes) {
        this.videoStuckTimes = videoStuckTimes;
    }
}
