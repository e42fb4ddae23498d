/*
 * Single callback receiving a probe's status code together with its RtcNetDetectResult.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Result of a network probe.
 */
public interface IRtcNetDetectHandler {
    void onDetectResult(int code, RtcNetDetectResult result);
}
