/*
 * Holds one snapshot of network, bitrate, loss and frame statistics in a reusable object. obtain()
 * hands out a zeroed instance, the @CalledByNative setters fill it, the getters read it back, and
 * recycle() returns it to a small static pool for a later obtain(). The pool holds soft references
 * and is capped at two entries, so reuse is best effort and the garbage collector may still
 * reclaim pooled instances. The shared lock guards only the pool; an instance's fields are read
 * and written without synchronization. Values are stored exactly as passed, with no range checks
 * or unit conversion.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

@CalledByNative
public final class NetStatInfo {

    /**
     * Free list of recycled instances. ArrayDeque rejects null elements, so any entry polled while
     * the size is above zero is a non-null reference, though its referent may already be cleared.
     * The initial capacity of 2 matches the cap that recycle() enforces.
     */
    private static Queue<SoftReference<NetStatInfo>> pool = new ArrayDeque<>(2);
    /**
     * Single monitor shared by obtain() and recycle(), so two threads cannot take the same pooled
     * entry or push the pool past its cap.
     */
    private static final Object lock = new Object();

    /**
     * Returns a reused or newly allocated instance with every field zeroed. Example: with two
     * entries pooled and neither cleared, the first two calls return those entries and a third
     * call allocates.
     */
    public static @CalledByNative NetStatInfo obtain() {
        synchronized (lock) {
            NetStatInfo out = null;
            if (pool.size() > 0) {
                // get() returns null when the collector has cleared the soft reference. The entry
                // is consumed either way, and the null case falls through to allocation below.
                out = pool.poll().get();
            }
            if (out == null) {
                out = new NetStatInfo();
            }
            // Runs on every hand-out, fresh instances included. recycle() clears nothing, so
            // without this the previous user's values would carry into the next snapshot.
            out.reset();
            return out;
        }
    }

    /**
     * All scalar fields default to zero and are set back to zero in reset(). A field added here
     * must also be added there, or its stale value survives reuse.
     */
    private int rtt;
    private int audioLostRate;
    private int videoLostRate;
    private int jitter;
    private int uplinkBandwidthKbps;
    private long videoDelayNewBitrate;
    private long videoRttAndLostNewBitrate;
    /**
     * Starts with 7 zero slots, but setLostDistribution() can swap in an array of any length, and
     * later resets zero that array in place.
     */
    private int[] lostDistribution = new int[7];
    private long audioSendBitrateKbps;
    private long videoSendBitrateKbps;
    private long paddingSendBitrateKbps;
    private long videoIFrameK;
    private long videoIFrameN;
    private long videoPFrameK;
    private long videoPFrameN;
    private long audioK;
    private long audioN;
    private int bweNetDelayMax;
    private int bweNetDelayMin;
    private int bweThresholdAdjustMax;
    private int bweThresholdAdjustMin;
    private int videoRedundancyRate;
    private int videoFrameKMin;
    private int videoDropFrameNum;
    private int videoIFrameNum;
    private int videoLongJumpFlag;
    private int otherVersion;
    private int aRedRate;

    private int videoTotalPtks;
    private int videoArqPkts;
    private int videoMaxRespondPkts;
    private int audioTotalPtks;
    private int audioArqPkts;
    private int audioMaxRespondPkts;
    private int bwMaxKbps;
    private int sendBufferTimeMs;
    private int newQosMinRttMs;
    private int avgQp;

    public int getRtt() {
        return rtt;
    }

    public int getAudioLostRate() {
        return audioLostRate;
    }

    public int getVideoLostRate() {
        return videoLostRate;
    }

    public int getJitter() {
        return jitter;
    }

    public int getUplinkBandwidthKbps() {
        return uplinkBandwidthKbps;
    }

    public long getVideoDelayNewBitrate() {
        return videoDelayNewBitrate;
    }

    public long getVideoRttAndLostNewBitrate() {
        return videoRttAndLostNewBitrate;
    }

    /**
     * Returns the held array itself, not a copy, so writes through the returned reference change
     * this object's distribution directly.
     */
    public @CalledByNative int[] getLostDistribution() {
        return lostDistribution;
    }

    public long getAudioSendBitrateKbps() {
        return audioSendBitrateKbps;
    }

    public long getVideoSendBitrateKbps() {
        return videoSendBitrateKbps;
    }

    public long getPaddingSendBitrateKbps() {
        return paddingSendBitrateKbps;
    }

    public long getVideoIFrameK() {
        return videoIFrameK;
    }

    public long getVideoIFrameN() {
        return videoIFrameN;
    }

    public long getVideoPFrameK() {
        return videoPFrameK;
    }

    public long getVideoPFrameN() {
        return videoPFrameN;
    }

    public long getAudioK() {
        return audioK;
    }

    public long getAudioN() {
        return audioN;
    }

    public int getBweNetDelayMax() {
        return bweNetDelayMax;
    }

    public int getBweNetDelayMin() {
        return bweNetDelayMin;
    }

    public int getBweThresholdAdjustMax() {
        return bweThresholdAdjustMax;
    }

    public int getBweThresholdAdjustMin() {
        return bweThresholdAdjustMin;
    }

    public int getVideoRedundancyRate() {
        return videoRedundancyRate;
    }

    public int getVideoFrameKMin() {
        return videoFrameKMin;
    }

    public int getVideoDropFrameNum() {
        return videoDropFrameNum;
    }

    public int getVideoIFrameNum() {
        return videoIFrameNum;
    }

    public int getVideoLongJumpFlag() {
        return videoLongJumpFlag;
    }

    public int getOtherVersion() {
        return otherVersion;
    }

    public int getARedRate() {
        return aRedRate;
    }

    public int getVideoTotalPtks() {
        return videoTotalPtks;
    }

    public int getVideoArqPkts() {
        return videoArqPkts;
    }

    public int getVideoMaxRespondPkts() {
        return videoMaxRespondPkts;
    }

    public int getAudioTotalPtks() {
        return audioTotalPtks;
    }

    public int getAudioArqPkts() {
        return audioArqPkts;
    }

    public int getAudioMaxRespondPkts() {
        return audioMaxRespondPkts;
    }

    public int getBwMaxKbps() {
        return bwMaxKbps;
    }

    public int getSendBufferTimeMs() {
        return sendBufferTimeMs;
    }

    public int getNewQosMinRttMs() {
        return newQosMinRttMs;
    }

    public int getAvgQp() {
        return avgQp;
    }

    /**
     * Zeroes every scalar and fills the current distribution array with zeros rather than
     * allocating a new one. If a caller-supplied array was installed, it is that caller's array
     * that gets cleared. A null array makes Arrays.fill throw NullPointerException inside
     * obtain().
     */
    private void reset() {
        rtt = 0;
        audioLostRate = 0;
        videoLostRate = 0;
        jitter = 0;
        uplinkBandwidthKbps = 0;
        videoDelayNewBitrate = 0;
        videoRttAndLostNewBitrate = 0;
        audioSendBitrateKbps = 0;
        videoSendBitrateKbps = 0;
        paddingSendBitrateKbps = 0;
        videoIFrameK = 0;
        videoIFrameN = 0;
        videoPFrameK = 0;
        videoPFrameN = 0;
        audioK = 0;
        audioN = 0;
        bweNetDelayMax = 0;
        bweNetDelayMin = 0;
        bweThresholdAdjustMax = 0;
        bweThresholdAdjustMin = 0;
        videoRedundancyRate = 0;
        videoFrameKMin = 0;
        videoDropFrameNum = 0;
        videoIFrameNum = 0;
        videoLongJumpFlag = 0;
        otherVersion = 0;
        aRedRate = 0;
        Arrays.fill(lostDistribution, 0);
        videoTotalPtks = 0;
        videoArqPkts = 0;
        videoMaxRespondPkts = 0;
        audioTotalPtks = 0;
        audioArqPkts = 0;
        audioMaxRespondPkts = 0;
        bwMaxKbps = 0;
        sendBufferTimeMs = 0;
        newQosMinRttMs = 0;
        avgQp = 0;
    }

    /**
     * Private so instances come only from obtain(), which guarantees each one passes through
     * reset() before use.
     */
    private NetStatInfo() {}

    /**
     * Offers this instance back to the pool without clearing it. Once the pool holds two entries,
     * further instances are not kept and are left to the garbage collector. A later obtain() can
     * hand this same object to another caller and reset it, so the caller must stop using it after
     * this call.
     */
    public @CalledByNative void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    /**
     * Like every setter here, this assigns without validation. Zero cannot be told apart from a
     * value that was never set, since reset() uses zero as its empty state.
     */
    public @CalledByNative void setAudioArqPkts(int audioArqPkts) {
        this.audioArqPkts = audioArqPkts;
    }

    public @CalledByNative void setAudioK(long audioK) {
        this.audioK = audioK;
    }

    public @CalledByNative void setAudioLostRate(int audioLostRate) {
        this.audioLostRate = audioLostRate;
    }

    public @CalledByNative void setAudioMaxRespondPkts(int audioMaxRespondPkts) {
        this.audioMaxRespondPkts = audioMaxRespondPkts;
    }

    public @CalledByNative void setAudioN(long audioN) {
        this.audioN = audioN;
    }

    public @CalledByNative void setAudioSendBitrateKbps(long audioSendbitrate) {
        this.audioSendBitrateKbps = audioSendbitrate;
    }

    public @CalledByNative void setAudioTotalPtks(int audioTotalPtks) {
        this.audioTotalPtks = audioTotalPtks;
    }

    public @CalledByNative void setAvgQp(int avgQp) {
        this.avgQp = avgQp;
    }

    public @CalledByNative void setBwMaxKbps(int bwMaxKbps) {
        this.bwMaxKbps = bwMaxKbps;
    }

    public @CalledByNative void setBweNetDelayMax(int bweNetDelayMax) {
        this.bweNetDelayMax = bweNetDelayMax;
    }

    public @CalledByNative void setBweNetDelayMin(int bweNetDelayMin) {
        this.bweNetDelayMin = bweNetDelayMin;
    }

    public @CalledByNative void setBweThresholdAdjustMax(int bweThresholdAdjustMax) {
        this.bweThresholdAdjustMax = bweThresholdAdjustMax;
    }

    public @CalledByNative void setBweThresholdAdjustMin(int bweThresholdAdjustMin) {
        this.bweThresholdAdjustMin = bweThresholdAdjustMin;
    }

    public @CalledByNative void setJitter(int jitter) {
        this.jitter = jitter;
    }

    /**
     * Stores the given array reference as is. Its length is not checked against 7 and it is not
     * copied, so later changes made by either side are shared.
     */
    public @CalledByNative void setLostDistribution(int[] lostDistribution) {
        this.lostDistribution = lostDistribution;
    }

    public @CalledByNative void setNewQosMinRttMs(int newQosMinRttMs) {
        this.newQosMinRttMs = newQosMinRttMs;
    }

    public @CalledByNative void setOtherVersion(int otherVersion) {
        this.otherVersion = otherVersion;
    }

    public @CalledByNative void setPaddingSendBitrateKbps(long paddingSendBitrateKbps) {
        this.paddingSendBitrateKbps = paddingSendBitrateKbps;
    }

    /**
     * The value is overwritten, not accumulated, so only the last call before reading takes
     * effect.
     */
    public @CalledByNative void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public @CalledByNative void setSendBufferTimeMs(int sendBufferTimeMs) {
        this.sendBufferTimeMs = sendBufferTimeMs;
    }

    public @CalledByNative void setUplinkBandwidthKbps(int uplinkBandwidthKbps) {
        this.uplinkBandwidthKbps = uplinkBandwidthKbps;
    }

    public @CalledByNative void setVideoArqPkts(int videoArqPkts) {
        this.videoArqPkts = videoArqPkts;
    }

    public @CalledByNative void setVideoDelayNewBitrate(long videoDelayNewBitrate) {
        this.videoDelayNewBitrate = videoDelayNewBitrate;
    }

    public @CalledByNative void setVideoDropFrameNum(int videoDropFrameNum) {
        this.videoDropFrameNum = videoDropFrameNum;
    }

    public @CalledByNative void setVideoFrameKMin(int videoFrameKMin) {
        this.videoFrameKMin = videoFrameKMin;
    }

    public @CalledByNative void setVideoIFrameK(long videoIFrameK) {
        this.videoIFrameK = videoIFrameK;
    }

    public @CalledByNative void setVideoIFrameN(long videoIFrameN) {
        this.videoIFrameN = videoIFrameN;
    }

    public @CalledByNative void setVideoIFrameNum(int videoIFrameNum) {
        this.videoIFrameNum = videoIFrameNum;
    }

    public @CalledByNative void setVideoLongJumpFlag(int videoLongJumpFlag) {
        this.videoLongJumpFlag = videoLongJumpFlag;
    }

    public @CalledByNative void setVideoLostRate(int videoLostRate) {
        this.videoLostRate = videoLostRate;
    }

    public @CalledByNative void setVideoMaxRespondPkts(int videoMaxRespondPkts) {
        this.videoMaxRespondPkts = videoMaxRespondPkts;
    }

    public @CalledByNative void setVideoPFrameK(long videoPFrameK) {
        this.videoPFrameK = videoPFrameK;
    }

    public @CalledByNative void setVideoPFrameN(long videoPFrameN) {
        this.videoPFrameN = videoPFrameN;
    }

    public @CalledByNative void setVideoRedundancyRate(int videoRedundancyRate) {
        this.videoRedundancyRate = videoRedundancyRate;
    }

    public @CalledByNative void setVideoRttAndLostNewBitrate(long videoRttAndLostNewBitrate) {
        this.videoRttAndLostNewBitrate = videoRttAndLostNewBitrate;
    }

    public @CalledByNative void setVideoSendBitrateKbps(long videoSendbitrate) {
        this.videoSendBitrateKbps = videoSendbitrate;
    }

    public @CalledByNative void setVideoTotalPtks(int videoTotalPtks) {
        this.videoTotalPtks = videoTotalPtks;
    }

    /**
     * Spelled setaRedRate while the getter is getARedRate. Anything that looks up these methods by
     * name must use these exact spellings.
     */
    public @CalledByNative void setaRedRate(int aRedRate) {
        this.aRedRate = aRedRate;
    }
}
