/*
 * Holds a layout mode and optional extra info; both fields are protected, so only subclasses and
 * this package read them.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * How a live stream composes its members.
 */
public class RtcLiveCompositingLayout {
    protected int mode;
    protected String extraInfo;

    /**
     * Leaves mode at 0 and extraInfo null.
     */
    public RtcLiveCompositingLayout() {
    }

    public RtcLiveCompositingLayout(int mode) {
        this.mode = mode;
    }

    public RtcLiveCompositingLayout(int mode, String extraInfo) {
        this.mode = mode;
        this.extraInfo = extraInfo;
    }
}
