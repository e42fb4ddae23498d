/*
 * A one-method callback, so a lambda fits; the code, loss and four rtt figures arrive as plain
 * ints, beside a free-text detail.
 */
package com.netease.nrtc.sdk;

/**
 * Result of a network probe.
 */
public interface NRtcNetDetectCallback {
    void onNetDetectResult(String uuid, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev,
                           String detailInfo);
}
