/*
 * Static entry points for network probes: each one passes its arguments unchanged to
 * NetDetectEngineImpl and returns that class's result. This class keeps no state of its own.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.engine.impl.NetDetectEngineImpl;

import java.util.Set;

/**
 * Network probes: timed round trips to a server, reported as loss and round-trip figures.
 */
public abstract class INetDetectEngine {

    /**
     * Passes the server straight to NetDetectEngineImpl. Nothing is stored here, so any effect it
     * has on probes lives in that class.
     */
    public static void setCustomNetDetectServer(String server) {
        NetDetectEngineImpl.setCustomNetDetectServer(server);
    }

    /**
     * Probes serverAddress; returns the probe's uuid.
     */
    public static String startNetDetect(Context context, String detectKey, String serverAddress, int type,
                                        int detectTypeSet, IRtcNetDetectHandler handler) {
        return NetDetectEngineImpl.startNetDetect(context, detectKey, serverAddress, type, detectTypeSet, handler);
    }

    /**
     * Probes the given hosts, ips and ports; returns the probe's uuid.
     */
    public static String startNetDetect(Context context, String detectKey, IRtcNetDetectHandler handler,
                                        Set<String> hosts, Set<String> ips, Set<Integer> ports, int type, int netType) {
        return NetDetectEngineImpl.startNetDetect(context, detectKey, handler, hosts, ips, ports, type, netType);
    }

    /**
     * Takes a detectKey, the same argument given to startNetDetect, rather than the uuid that call
     * returns.
     */
    public static void stopNetDetect(String detectKey) {
        NetDetectEngineImpl.stopNetDetect(detectKey);
    }
}
