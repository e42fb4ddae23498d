package com.netease.nrtc.video;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.nio.ByteBuffer;

/**
 * Receives the picture that the native engine took for a snapshot.
 */
@CalledByNative
public interface ISnapshooter {

    /**
     * @param data RGB_565 pixels, width * height * 2 bytes; null when no picture could be taken
     */
    @CalledByNative
    void onSnapshotData(boolean success, ByteBuffer data, int width, int height);
}
