/*
 * Answers device and OS questions from android.os.Build: an emulator heuristic on model,
 * manufacturer and device strings, and API-level checks that all go through isSdkAtLeast. The
 * codec flags combine these, so hardware codecs need API 19 on a non-emulator.
 */
package com.netease.nrtc.base;

import android.os.Build;

public class DeviceInfo {

    /**
     * One match is enough: model containing sdk, manufacturer containing unknown, or device
     * containing generic, each compared in lower case. Null or empty fields are skipped through
     * isNotEmpty.
     */
    public static boolean isEmulator() {
        return (StringUtils.isNotEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("sdk"))
                || (StringUtils.isNotEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().contains("unknown"))
                || (StringUtils.isNotEmpty(Build.DEVICE) && Build.DEVICE.toLowerCase().contains("generic"));
    }

    /**
     * True when SDK_INT is equal to or above sdkInt; e.g. a device on 21 passes a check for 19.
     */
    private static boolean isSdkAtLeast(int sdkInt) {
        return android.os.Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isAtLeastApi9() {
        return isSdkAtLeast(9);
    }

    public static boolean isAtLeastApi16() {
        return isSdkAtLeast(16);
    }

    public static boolean isAtLeastApi17() {
        return isSdkAtLeast(17);
    }

    public static boolean isAtLeastApi18() {
        return isSdkAtLeast(18);
    }

    public static boolean isAtLeastApi19() {
        return isSdkAtLeast(19);
    }

    public static boolean isAtLeastApi21() {
        return isSdkAtLeast(21);
    }

    public static boolean isAtLeastApi23() {
        return isSdkAtLeast(23);
    }

    public static boolean isAtLeastApi24() {
        return isSdkAtLeast(24);
    }

    public static boolean isAtLeastApi26() {
        return isSdkAtLeast(26);
    }

    public static boolean isAtLeastApi28() {
        return isSdkAtLeast(28);
    }

    public static boolean isHardwareCodecSupported() {
        return isAtLeastApi19() && !isEmulator();
    }

    public static boolean isQcomEnabled() {
        return isAtLeastApi19();
    }

    public static boolean isExynosEnabled() {
        return isAtLeastApi23();
    }
}
