/*
 * Holds the capture source and audio mode as process-wide static state that the recorder writes
 * after a confirmed start and any thread can read. Volatile makes each write visible to other
 * threads.
 */
package com.netease.nrtc.voice.device.mode;

/**
 * Capture source and audio mode in use, as the recorder last set them; -1 before any capture.
 */
public class AudioModes {

    private static volatile int captureMode = -1;
    private static volatile int playMode = -1;

    public static int getCaptureMode() {
        return captureMode;
    }

    public static int getPlayMode() {
        return playMode;
    }

    public static void setCaptureMode(int mode) {
        captureMode = mode;
    }

    public static void setPlayMode(int mode) {
        playMode = mode;
    }
}
