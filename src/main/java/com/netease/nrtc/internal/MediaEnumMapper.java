/*
 * Static translations from Java-side constants to native integers. Only the connection type needs
 * a real mapping; the other methods pass values through unchanged.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.sdk.NRtcConstants.ConnectionType;

/**
 * Maps the Java side's enum values onto the native engine's.
 */
public class MediaEnumMapper {

    /**
     * ConnectionType codes (also quality levels, which pass unchanged) to the native net type:
     * unknown 0, ethernet 5, wifi 4, 4G 3, 3G 2, 2G 1.
     */
    public static int toNative(int type) {
        switch (type) {
            case ConnectionType.CONNECTION_ETHERNET:
                return 5;
            case ConnectionType.CONNECTION_WIFI:
                return 4;
            case ConnectionType.CONNECTION_4G:
                return 3;
            case ConnectionType.CONNECTION_3G:
                return 2;
            case ConnectionType.CONNECTION_2G:
                return 1;
            // Values not listed above come back as given, which is how quality levels pass through
            // untouched.
            default:
                return type;
        }
    }

    /**
     * Alias of toNative, so both give identical results for every input.
     */
    public static int toNetType(int type) {
        return toNative(type);
    }

    /**
     * Channel profile to the native audio quality mode; the same numbers.
     */
    public static int toNativeAudioQuality(int mode) {
        // Identity mapping: the profile number is passed straight through.
        return mode;
    }
}
