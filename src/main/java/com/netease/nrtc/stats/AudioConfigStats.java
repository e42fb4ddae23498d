/*
 * Holds the audio configuration in force: echo-cancellation delay, nonlinear factor, type and
 * compress level, jitter type, noise-suppression type and level, and gain-control type. obtain
 * returns a zeroed object, reused from a static pool of at most two soft references if one
 * survives the garbage collector. Setters fill it, getters and toString read it, and recycle hands
 * it back to the pool under the same lock that obtain takes.
 */
package com.netease.nrtc.stats;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public final class AudioConfigStats {
    private int apmAecDelay;        // aec delay
    /**
     * The only float field; reset sets it to 0.0, and toString prints it in float form, for
     * example 0.0 rather than 0.
     */
    private float apmAecNonlinear;   // aec nonlinear
    private int apmAecType; // aec type
    private int jitterType; // jitter type
    private int apmAecCompressLevel; // aec cng compress level
    private int apmNsType;                           /**< ns type  */
    private int apmNsLevel;                          /**< ns level */
    private int apmAgcType;                          /**< agc type  */

    // for pool
    private static Queue<SoftReference<AudioConfigStats>> pool = new ArrayDeque<>(2);
    /**
     * One lock for the pool in obtain and recycle, as ArrayDeque is not synchronized.
     */
    private static final Object lock = new Object();

    private AudioConfigStats() {
    }

    /**
     * Zeroes all eight fields so a pooled object starts clean each time obtain returns it; new
     * fields need a line here too.
     */
    private void reset() {
        apmAecDelay = 0;
        apmAecNonlinear = 0;
        apmAecType = 0;
        jitterType = 0;
        apmAecCompressLevel = 0;
        apmNsType = 0;
        apmNsLevel = 0;
        apmAgcType = 0;
    }

    @CalledByNative
    public static AudioConfigStats obtain() {
        synchronized (lock) {
            AudioConfigStats audioConfigStats = null;
            // When the polled reference has been cleared, get() gives null and a new object is
            // built; the entry is removed either way.
            if (pool.size() > 0) {
                audioConfigStats = pool.poll().get();
            }
            if (audioConfigStats == null) {
                audioConfigStats = new AudioConfigStats();
            }
            audioConfigStats.reset();
            return audioConfigStats;
        }
    }

    public int getApmAecDelay() {
        return apmAecDelay;
    }

    public float getApmAecNonlinear() {
        return apmAecNonlinear;
    }

    public int getApmAecType() {
        return apmAecType;
    }

    public int getApmAecCompressLevel() {
        return apmAecCompressLevel;
    }

    public int getApmNsType() {
        return apmNsType;
    }

    public int getApmNsLevel() {
        return apmNsLevel;
    }

    /**
     * Adds this object to the pool only while fewer than two are queued; it keeps its values until
     * obtain resets it, and it must not be used after this call.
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
    @CalledByNative public void setApmAecCompressLevel(int apmAecCompressLevel) {
        this.apmAecCompressLevel = apmAecCompressLevel;
    }

    @CalledByNative public void setApmAecDelay(int apmAecDelay) {
        this.apmAecDelay = apmAecDelay;
    }

    /**
     * Setters store values unchecked, so any number passes through to the getters and toString.
     */
    @CalledByNative public void setApmAecNonlinear(float apmAecNonlinear) {
        this.apmAecNonlinear = apmAecNonlinear;
    }

    @CalledByNative public void setApmAecType(int apmAecType) {
        this.apmAecType = apmAecType;
    }

    @CalledByNative public void setApmAgcType(int apmAgcType) {
        this.apmAgcType = apmAgcType;
    }

    @CalledByNative public void setApmNsLevel(int apmNsLevel) {
        this.apmNsLevel = apmNsLevel;
    }

    @CalledByNative public void setApmNsType(int apmNsType) {
        this.apmNsType = apmNsType;
    }

    @CalledByNative public void setJitterType(int jitterType) {
        this.jitterType = jitterType;
    }

    /**
     * Prints all eight fields, including the two that have no getter.
     */
    @Override public String toString() {
        return "AudioConfigStats{" +
                "apmAecDelay=" + apmAecDelay +
                ", apmAecNonlinear=" + apmAecNonlinear +
                ", apmAecType=" + apmAecType +
                ", jitterType=" + jitterType +
                ", apmAecCompressLevel=" + apmAecCompressLevel +
                ", apmNsType=" + apmNsType +
                ", apmNsLevel=" + apmNsLevel +
                ", apmAgcType=" + apmAgcType +
                '}';
    }
}
