/*
 * Immutable pair of a peer uid and a peer-to-peer flag, built by native code through the annotated
 * constructor.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

/**
 * The media path set up with a peer: its uid and whether it is peer to peer.
 */
public class ConnectInfo {
    public final long uid;
    public final boolean p2p;

    /**
     * Native code finds this constructor by its (long, boolean) signature, so changing the
     * parameters breaks that lookup.
     */
    @CalledByNative
    public ConnectInfo(long uid, boolean p2p) {
        this.uid = uid;
        this.p2p = p2p;
    }

    @Override
    public String toString() {
        return "ConnectInfo{uid=" + uid + ", p2p=" + p2p + "}";
    }
}
