/*
 * Holds five audio figures: capture and playback intervals and the highest energies for sent,
 * captured and played audio. obtain gives a zeroed object, reused from a static pool of at most
 * two soft references when one is still reachable. Setters fill it, getters and toString read it,
 * and recycle returns it to the pool under the same lock.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public final class AudioStats {
    private int captureInterval;
    private int playbackInterval;
    private int maxSentEnergy;
    private int maxCapturedEnergy;
    private int maxPlayoutEnergy;

    // for pool
    private static Queue<SoftReference<AudioStats>> pool = new ArrayDeque<>(2);
    /**
     * Single lock for the pool in obtain and recycle, as ArrayDeque is not synchronized.
     */
    private static final Object lock = new Object();

    private AudioStats() {
    }

    /**
     * Zeroes all five fields; obtain runs this on every object it returns, so reuse never exposes
     * earlier values.
     */
    private void reset() {
        captureInterval = 0;
        playbackInterval = 0;
        maxSentEnergy = 0;
        maxCapturedEnergy = 0;
        maxPlayoutEnergy = 0;
    }

    @CalledByNative
    public static AudioStats obtain() {
        synchronized (lock) {
            AudioStats audioStats = null;
            // If the polled soft reference was cleared, get() returns null and a new object is
            // built in its place.
            if (pool.size() > 0) {
                audioStats = pool.poll().get();
            }
            if (audioStats == null) {
                audioStats = new AudioStats();
            }
            audioStats.reset();
            return audioStats;
        }
    }

    public int getCaptureInterval() {
        return captureInterval;
    }

    public int getPlaybackInterval() {
        return playbackInterval;
    }

    public int getMaxSentEnergy() {
        return maxSentEnergy;
    }

    public int getMaxCapturedEnergy() {
        return maxCapturedEnergy;
    }

    public int getMaxPlayoutEnergy() {
        return maxPlayoutEnergy;
    }

    /**
     * Queues this object only while fewer than two are pooled; it must not be used afterwards,
     * since obtain may reissue and zero it.
     */
    @CalledByNative
    public void recycle() {
        synchronized (lock) {
            if (pool.size() < 2) {
                pool.add(new SoftReference<>(this));
            }
        }
    }

    @CalledByNative public void setCaptureInterval(int captureInterval) {
        this.captureInterval = captureInterval;
    }

    @CalledByNative public void setMaxCapturedEnergy(int maxCapturedEnergy) {
        this.maxCapturedEnergy = maxCapturedEnergy;
    }

    @CalledByNative public void setMaxPlayoutEnergy(int maxPlayoutEnergy) {
        this.maxPlayoutEnergy = maxPlayoutEnergy;
    }

    @CalledByNative public void setMaxSentEnergy(int maxSentEnergy) {
        this.maxSentEnergy = maxSentEnergy;
    }

    @CalledByNative public void setPlaybackInterval(int playbackInterval) {
        this.playbackInterval = playbackInterval;
    }

    /**
     * Prints all five fields in declaration order; values appear exactly as the setters stored
     * them, unchecked.
     */
    @Override public String toString() {
        return "AudioStats{" +
                "captureInterval=" + captureInterval +
                ", playbackInterval=" + playbackInterval +
                ", maxSentEnergy=" + maxSentEnergy +
                ", maxCapturedEnergy=" + maxCapturedEnergy +
                ", maxPlayoutEnergy=" + maxPlayoutEnergy +
                '}';
    }
}
