/*
 * A mutable public-field holder with no checks; dataLen, format and size are set separately from
 * data, so nothing ties dataLen to data.length.
 */
package com.netease.nrtc.sdk.common;

/**
 * A captured frame handed to the frame filter: the pixel data (and its mirror when dual input), format and size.
 */
public class VideoFrame {
    public byte[] data;
    public byte[] dataMirror;
    public int dataLen;
    public int format;
    public int width;
    public int height;
    public int rotation;
    public boolean dualInput;
}
