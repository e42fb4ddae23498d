/*
 * Holds one set of audio-processing figures (delays, an index, volumes, noise and nonlinear
 * levels, delay-change counts) that setters fill and populateJson writes out as a JSON report.
 * obtain hands out a zeroed object, reused from a static pool of at most two soft references if
 * one survives the garbage collector. populateJson merges the fields into a caller's JSONObject
 * together with device, mode, key and version values fetched from other classes. recycle returns
 * the object to the pool, and one lock serialises both pool calls.
 */
package com.netease.nrtc.stats;

import android.content.Context;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.voice.device.AudioDeviceUtils;
import com.netease.nrtc.voice.device.mode.AudioModes;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

@CalledByNative
public final class ApmStats {
    private int frameNums;
    private int lastDelay;
    private int apmSetDelay;
    private int aecIndex;
    private int nearendVolume;       // 近端音量
    private int echoVolume;          // 回声音量
    private int noiseLevel;          // 降噪级别
    private int nonlinearLevel;      // nonlinear级别
    private int aecDelayChangeTimes;
    private int aecDelayMaxDiff;

    // for pool
    private static Queue<SoftReference<ApmStats>> pool = new ArrayDeque<>(2);
    /**
     * Single lock for the pool in obtain and recycle, needed because ArrayDeque is not
     * synchronized.
     */
    private static final Object lock = new Object();

    private ApmStats() {
    }

    /**
     * Zeroes all ten fields, in an order that differs from the declarations; a field added to the
     * class must also be cleared here, or a reused object will carry its old value.
     */
    private void reset() {
        frameNums = 0;
        aecDelayChangeTimes = 0;
        aecDelayMaxDiff = 0;
        lastDelay = 0;
        apmSetDelay = 0;
        aecIndex = 0;
        nearendVolume = 0;
        echoVolume = 0;
        noiseLevel = 0;
        nonlinearLevel = 0;
    }

    @CalledByNative
    public static ApmStats obtain() {
        synchronized (lock) {
            ApmStats apmStats = null;
            // If the polled soft reference was cleared, get() gives null and a new object is
            // built; that entry is consumed either way.
            if (pool.size() > 0) {
                apmStats = pool.poll().get();
            }
            if (apmStats == null) {
                apmStats = new ApmStats();
            }
            apmStats.reset();
            return apmStats;
        }
    }

    /**
     * Writes each of the ten fields under a snake_case key and adds six values read from
     * elsewhere: the perf delay for context, the capture and play modes, the app key, the SDK
     * version and the plug-in flag. Existing keys in root are replaced. If a put throws
     * JSONException the trace is printed and the remaining keys are skipped, so root may be left
     * partly filled.
     */
    public void populateJson(Context context, JSONObject root) {
        try {
            root.put("last_delay", lastDelay);
            root.put("apm_set_delay", apmSetDelay);
            root.put("aec_index", aecIndex);
            root.put("nearend_volume", nearendVolume);
            root.put("echo_volume", echoVolume);
            root.put("noise_level", noiseLevel);
            root.put("nonlinear_level", nonlinearLevel);
            root.put("android_perf_delay", AudioDeviceUtils.getPerfDelay(context));
            root.put("android_capture_mode", AudioModes.getCaptureMode());
            root.put("android_play_mode", AudioModes.getPlayMode());
            root.put("appkey", CallStatsKeys.appKey);
            root.put("sdk_version", IRtcEngine.versionName());
            root.put("frame_nums", frameNums);
            root.put("aec_delay_change_times", aecDelayChangeTimes);
            root.put("aec_delay_max_diff", aecDelayMaxDiff);
            root.put("plug_in_flag", CallStatsKeys.PLUG_IN_FLAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pools this object only while fewer than two are queued; its values stay until obtain zeroes
     * it, and it must not be used after this call.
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
    @CalledByNative public void setAecDelayChangeTimes(int aecDelayChangeTimes) {
        this.aecDelayChangeTimes = aecDelayChangeTimes;
    }

    /**
     * Setters store values unchecked; populateJson and toString report whatever was set last since
     * the last obtain.
     */
    @CalledByNative public void setAecDelayMaxDiff(int aecDelayMaxDiff) {
        this.aecDelayMaxDiff = aecDelayMaxDiff;
    }

    @CalledByNative public void setAecIndex(int aecIndex) {
        this.aecIndex = aecIndex;
    }

    @CalledByNative public void setApmSetDelay(int apmSetDelay) {
        this.apmSetDelay = apmSetDelay;
    }

    @CalledByNative public void setEchoVolume(int echoVolume) {
        this.echoVolume = echoVolume;
    }

    @CalledByNative public void setFrameNums(int frameNums) {
        this.frameNums = frameNums;
    }

    @CalledByNative public void setLastDelay(int lastDelay) {
        this.lastDelay = lastDelay;
    }

    @CalledByNative public void setNearendVolume(int nearendVolume) {
        this.nearendVolume = nearendVolume;
    }

    @CalledByNative public void setNoiseLevel(int noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    @CalledByNative public void setNonlinearLevel(int nonlinearLevel) {
        this.nonlinearLevel = nonlinearLevel;
    }

    /**
     * Lists the ten fields only, without the outside values that populateJson adds.
     */
    @Override public String toString() {
        return "ApmStats{" +
                "frameNums=" + frameNums +
                ", lastDelay=" + lastDelay +
                ", apmSetDelay=" + apmSetDelay +
                ", aecIndex=" + aecIndex +
                ", nearendVolume=" + nearendVolume +
                ", echoVolume=" + echoVolume +
                ", noiseLevel=" + noiseLevel +
                ", nonlinearLevel=" + nonlinearLevel +
                ", aecDelayChangeTimes=" + aecDelayChangeTimes +
                ", aecDelayMaxDiff=" + aecDelayMaxDiff +
                '}';
    }
}
