/*
 * Small context helpers for the network code. isDebugMode reads the debuggable flag of the running
 * application, and getDefaultServerAddress picks the net-detect target from the privatization
 * config.
 */
package com.netease.nrtc.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;

public class NetUtils {
    /**
     * Net-detect target when none is given: the configured net-detect server, else the loopback stand-in.
     */
    public static final String DEFAULT_NET_DETECT_SERVER = "http://127.0.0.1:18651/netdetect";

    public static boolean isP2pConfigurable(Context context) {
        return true;
    }

    public static boolean isDebugMode(Context context) {
        // Any failure while reading the flags, including a null context, is treated as not
        // debuggable.
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getDefaultServerAddress(Context context) {
        RtcServerAddresses addresses = RtcPrivatizationConfig.getServerAddress(context);
        // A null config, a null field and an empty string all fall back to the default; a
        // non-empty value is returned unchanged, with no check of its form.
        if (addresses != null && addresses.netDetectServer != null && !addresses.netDetectServer.isEmpty()) {
            return addresses.netDetectServer;
        }
        return DEFAULT_NET_DETECT_SERVER;
    }
}
