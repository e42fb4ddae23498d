package com.netease.nrtc.video;

import com.netease.nrtc.base.annotation.CalledByNative;

/**
 * Receives each frame the native encoder produced, ready for the transport.
 */
@CalledByNative
public interface FrameEncodedCallback {

    /**
     * @param type 1 for a key frame, 0 otherwise
     */
    @CalledByNative
    void onFrameEncoded(byte[] data, int size, int type);
}
