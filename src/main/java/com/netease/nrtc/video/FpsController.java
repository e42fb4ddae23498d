package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.base.Trace;

import java.util.concurrent.atomic.AtomicInteger;

public class FpsController {
    private int carry;
    private int skipCount;
    private int holdCount;

    private AtomicInteger targetFps;
    private float currentFps;

    /**
     * Arrival times in ms from elapsedRealtime, newest at index 0. Holds 90 slots, and 0 marks an
     * unused slot.
     */
    private long[] frameTimes;

    public FpsController(){
        reset();
    }

    // Frame rate over the frames of the last 2000 ms
    private void updateFps(long time) {
        int total = 0;
        int i = 1;
        // Counts stored frames at indices 1..88 that are within 2000 ms of time. With frames every
        // 100 ms, i stops at 21, total is 20 and the span is 2000 ms, so the rate is 10 fps.
        while(i < 89 && frameTimes[i] > 0 && time - frameTimes[i] <= 2000){
            ++i;
            ++total;
        }

        if (i > 1) {
            long spanMs = time - frameTimes[i - 1];
            if (spanMs > 0) {
                this.currentFps = total * 1000.0f / spanMs;
            } else {
                // A zero span would divide by zero, so the rate is reported as 1.
                this.currentFps = 1;
            }
        } else {
            this.currentFps = total;
        }
    }

    private void reset() {
        carry = 0;
        skipCount = 0;
        holdCount = 0;
        targetFps = new AtomicInteger(15);
        currentFps = 0;
        frameTimes = new long[90];
    }

    // 一帧进入视频流水线
    public void onFrame() {
        long time = SystemClock.elapsedRealtime();
        // The first frame fills slot 0 without shifting; after that the oldest time falls off the
        // end.
        if (frameTimes[0] != 0) {
            System.arraycopy(frameTimes, 0, frameTimes, 1, 89);
        }
        frameTimes[0] = time;
        updateFps(time);
    }


    public void setTargetFps(int framesPerSecond) {
        Trace.info("VideoFpsController", "set target frame rate:" + framesPerSecond);
        // Non-positive rates are ignored, keeping the previous target (15 after reset).
        if (framesPerSecond > 0) {
            this.targetFps.set(framesPerSecond);
        }
    }

    /**
     * Never drops before a rate is measured or when input is at or below target. When the excess
     * rate is at least half the input, several frames are skipped per kept frame. With input 30
     * and target 10, overshoot is 20 and dropFrequency is 2, so 2 frames are dropped per 1 kept.
     */
    public boolean shouldDropFrame(){

        if(this.currentFps <= 0){
            return false;
        }

        boolean drop = false;

        // high to low
        int inputFps = (int)(this.currentFps + 0.5f);
        int outputFps = this.targetFps.get();

        if (outputFps <= 0) {
            return true;
        }else {
            if (inputFps > outputFps) {
                int overshoot = carry + (inputFps - outputFps);
                if (overshoot < 0) {
                    overshoot = 0;
                    carry = 0;
                }

                if (overshoot == 0 || overshoot * 2 >= inputFps) {
                    holdCount = 0;

                    int dropFrequency = overshoot / outputFps;
                    if (skipCount >= dropFrequency) {
                        skipCount = 0;
                        carry = overshoot % outputFps;
                        drop = false;
                    } else {
                        skipCount++;
                        drop = true;
                    }
                } else {
                    // frame rate * 2 < source frame rate
                    if (skipCount != 0) {
                        skipCount = 0;
                        return true;
                    }

                    // Otherwise keepFrequency frames are kept and then one is dropped. With input
                    // 30 and target 20, overshoot is 10 and keepFrequency is 3, so 3 frames are
                    // kept per 1 dropped.
                    int keepFrequency = inputFps / overshoot;
                    if (holdCount < keepFrequency) {
                        holdCount++;
                        drop = false;
                    } else {
                        holdCount = 1;
                        carry = -(inputFps % overshoot) / 3;
                        drop = true;
                    }
                }
            }
        }
        return drop;
    }

    public int getOutputFps() {
        updateFps(SystemClock.elapsedRealtime());
        // Capped by the target; the measured rate can be lower when input is slow.
        return Math.min(targetFps.get(), (int) (currentFps + 0.5f));
    }

    public int getCurrentFps() {
        updateFps(SystemClock.elapsedRealtime());
        return (int) (currentFps + 0.5f);
    }

    public int getTargetFps() {
        return targetFps.get();
    }

}
