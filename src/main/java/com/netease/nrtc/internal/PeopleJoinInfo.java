/*
 * Immutable client type and video payload type of a joined peer, constructed by native code.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

/**
 * What a joined peer sends: its client type and video payload type.
 */
public class PeopleJoinInfo {
    public final int clientType;
    public final int videoPayload;

    /**
     * Native code calls this (int, int) constructor, so its parameter list has to stay the same.
     */
    @CalledByNative
    public PeopleJoinInfo(int clientType, int videoPayload) {
        this.clientType = clientType;
        this.videoPayload = videoPayload;
    }

    @Override
    public String toString() {
        return "PeopleJoinInfo{clientType=" + clientType + ", videoPayload=" + videoPayload + "}";
    }
}
