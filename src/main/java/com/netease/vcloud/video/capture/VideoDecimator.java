/*
 * Drops incoming frames so that output approaches a target frame rate. updateIncomingFrame stamps
 * each arrival and recomputes the rate over the last two seconds. dropFrame uses that stored rate,
 * the target and run counters kept between calls to choose drop or keep, so it should follow
 * updateIncomingFrame for each frame.
 */
package com.netease.vcloud.video.capture;

import android.os.SystemClock;

import com.netease.vcloud.video.AbstractLog;

import java.util.concurrent.atomic.AtomicInteger;

public class VideoDecimator {

    private static final String TAG = "VideoDecimator_J";
    private static final int kFrameRateCountHistorySize = 90;
    private static final int kFrameRateHistoryWindowMs = 2000;

    private int mOvershootModifier = 0;
    private int mDropCount = 0;
    private int mKeepCount = 0;
    private AtomicInteger mTargetFrameRate = new AtomicInteger(20);
    private float mIncomingFrameRate = 0.0f;
    private long[] mIncomingFrameTimes = new long[kFrameRateCountHistorySize];

    /**
     * Counts entries from index 1 that are set and at most 2000 ms old, then divides the count by
     * the age of the oldest counted entry. With frames every 50 ms, this gives 40 entries over
     * 2000 ms, which is 20 fps. With no counted entries the rate is 0; if that age is not
     * positive, the rate is 1.
     */
    private void processIncomingFrame(long nowMs) {
        int num = 0;
        int i = 1;
        for (; i < kFrameRateCountHistorySize - 1; i++) {
            if (this.mIncomingFrameTimes[i] <= 0
                    || nowMs - this.mIncomingFrameTimes[i] > kFrameRateHistoryWindowMs) {
                break;
            }
            num++;
        }
        if (i > 1) {
            long diff = nowMs - this.mIncomingFrameTimes[i - 1];
            mIncomingFrameRate = 1.f;
            if (diff > 0) {
                mIncomingFrameRate = (num * 1000.f / diff);
            }
        } else {
            mIncomingFrameRate = num;
        }
    }

    public boolean dropFrame() {
        // return true if the frame should be dropped
        if (mIncomingFrameRate <= 0) {
            return false;
        }
        int incoming_frame_rate_i = (int) (mIncomingFrameRate + 0.5f);

        int target_frame_rate_i = mTargetFrameRate.get();
        // Once a rate is known, a target of 0 drops every frame.
        if (target_frame_rate_i == 0)
            return true;
        boolean drop = false;
        if (incoming_frame_rate_i > target_frame_rate_i) {
            int overshoot = mOvershootModifier + (incoming_frame_rate_i
                    - target_frame_rate_i);
            if (overshoot < 0) {
                overshoot = mOvershootModifier = 0;
            }
            // Large overshoot, at least half the incoming rate: drop runs of overshoot/target
            // frames, then keep one and carry the remainder. Incoming 30 with target 10 gives
            // overshoot 20 and runs of 2, so the pattern is drop, drop, keep.
            if (overshoot == 0 || overshoot * 2 >= incoming_frame_rate_i) {
                mKeepCount = 0;
                int drop_frequency = overshoot / target_frame_rate_i;
                if (mDropCount >= drop_frequency) {
                    mOvershootModifier = overshoot % target_frame_rate_i;
                    mDropCount = 0;
                } else {
                    ++mDropCount;
                    drop = true;
                }
            } else if (mDropCount != 0) {
                mDropCount = 0;
                drop = true;
            } else {
                // Small overshoot: keep frames, then drop one. Incoming 30 with target 25 gives
                // overshoot 5 and keep_frequency 6; after the first cycle, 5 kept per 1 dropped
                // yields 25 fps.
                int keep_frequency = incoming_frame_rate_i / overshoot;
                if (mKeepCount < keep_frequency) {
                    ++mKeepCount;
                } else {
                    mKeepCount = 1;
                    mOvershootModifier =
                            -(incoming_frame_rate_i % overshoot) / 3;
                    drop = true;
                }
            }
        }
        return drop;
    }

    public int getDecimatedFrameRate() {
        long ts_now = SystemClock.elapsedRealtime();
        processIncomingFrame(ts_now);
        return Math.min(mTargetFrameRate.get(), (int) (mIncomingFrameRate + 0.5f));
    }

    public int getInputFrameRate() {
        long ts_now = SystemClock.elapsedRealtime();
        processIncomingFrame(ts_now);
        return (int) (mIncomingFrameRate + 0.5f);
    }

    public void setTargetFrameRate(int frame_rate) {
        AbstractLog.i(TAG, "set target frame rate:"+frame_rate);
        mTargetFrameRate.set(frame_rate);
    }

    public void updateIncomingFrame() {
        long nowMs = SystemClock.elapsedRealtime();
        // Times move one slot older per frame, with the newest at index 0 and zero meaning unused;
        // the oldest, at index 89, falls off.
        if (mIncomingFrameTimes[0] != 0) {
            for (int i = kFrameRateCountHistorySize - 2; i >= 0; i--) {
                mIncomingFrameTimes[i+1] = mIncomingFrameTimes[i];
            }
        }
        mIncomingFrameTimes[0] = nowMs;
        processIncomingFrame(nowMs);
    }
}
