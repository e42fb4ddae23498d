/*
 * Six nullable address fields, one per server role, filled by RtcPrivatizationConfig from manifest
 * meta-data.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Media server addresses; null fields fall back to the defaults.
 */
public class RtcServerAddresses {
    public String channelServer;
    public String compatServer;
    public String functionServer;
    public String netDetectServer;
    public String roomServer;
    public String statisticsServer;
}
