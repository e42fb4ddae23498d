/*
 * Adds layer indices, size, picture type, timing, and key-frame and decoded flags to a VideoFrame.
 */
package com.netease.nrtc.video;

import com.netease.nrtc.sdk.common.VideoFrame;

public class EncodedFrame extends VideoFrame {
    public byte spatialLayer;
    public byte temporalLayer;

    public int width;
    public int length;
    public byte pictureType;
    public long timestamp;
    public long renderTimeMs;
    public boolean keyFrame;
    public boolean decoded;
}
