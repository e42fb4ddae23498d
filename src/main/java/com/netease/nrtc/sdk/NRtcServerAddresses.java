/*
 * A public-field holder. Every field starts null, so only the fields a caller sets override a
 * default.
 */
package com.netease.nrtc.sdk;

/**
 * Media server addresses given to NRtc.create; null fields use the defaults.
 */
public class NRtcServerAddresses {
    public String channelServer;
    public String compatServer;
    public String functionServer;
    public String netDetectServer;
    public String roomServer;
    public String statisticsServer;
}
