/*
 * Maps audio routes to capture classes, lists the routes an AudioManager reports as available, and
 * derives the platform's output latency for one buffer. The three static methods are independent
 * of each other. getAvailableDevices and getPerfDelay read platform state at each call, so their
 * results follow headsets as they connect and disconnect.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.sdk.NRtcConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio route helpers.
 */
public class AudioDeviceUtils {

    /**
     * Capture class of an audio route (NRtcConstants.AudioDevice): 0 built-in microphone, 1 wired
     * headset microphone, 2 bluetooth headset microphone. Routes of one class share a recorder.
     */
    public static int getDeviceType(int audioDevice) {
        // Only wired and Bluetooth routes get a class of their own. Speaker, earpiece and any
        // unknown value all fall to 0, so they share the built-in microphone recorder.
        switch (audioDevice) {
            case NRtcConstants.AudioDevice.WIRED_HEADSET:
                return 1;
            case NRtcConstants.AudioDevice.BLUETOOTH_HEADSET:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Routes the device offers now (NRtcConstants.AudioDevice): speaker (0) and earpiece (2), a wired headset (1)
     * while one is plugged in, a Bluetooth headset (3) while an SCO output is connected (before API 23, while SCO is
     * on).
     */
    public static Set<Integer> getAvailableDevices(AudioManager am) {
        // A HashSet keeps each route once, even when several SCO outputs are listed.
        Set<Integer> devices = new HashSet<>();
        devices.add(NRtcConstants.AudioDevice.SPEAKER_PHONE);
        devices.add(NRtcConstants.AudioDevice.EARPIECE);
        if (am.isWiredHeadsetOn()) {
            devices.add(NRtcConstants.AudioDevice.WIRED_HEADSET);
        }
        // From API 23 the output device list is checked, so a connected SCO headset counts even
        // while SCO audio is off. Earlier releases only offer the SCO-on flag.
        if (DeviceInfo.isAtLeastApi23()) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    devices.add(NRtcConstants.AudioDevice.BLUETOOTH_HEADSET);
                }
            }
        } else if (am.isBluetoothScoOn()) {
            devices.add(NRtcConstants.AudioDevice.BLUETOOTH_HEADSET);
        }
        return devices;
    }

    /**
     * Output latency in ms that the platform reports for one buffer, 0 when unknown.
     */
    public static int getPerfDelay(Context context) {
        // A null context or a missing service gives 0 instead of throwing.
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return 0;
        }
        try {
            // If getProperty returns null or non-numeric text, parseInt throws
            // NumberFormatException, a RuntimeException, and the catch below turns it into 0.
            int frames = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            int rate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            // Integer division truncates the result: 192 frames at 48000 Hz gives 192*1000/48000 =
            // 4 ms. A rate of 0 gives 0 rather than dividing by zero.
            return rate > 0 ? frames * 1000 / rate : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
