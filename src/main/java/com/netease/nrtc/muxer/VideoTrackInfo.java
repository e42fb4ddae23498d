/*
 * Describes one H.264 video track for a MediaMuxer: the format carries SPS as csd-0 and PPS as
 * csd-1, and one BufferInfo object is refilled before each sample write.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class VideoTrackInfo {
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat format;

    static final String KEY_MAX_INPUT_SIZE = "max-input-size";
    static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    public VideoTrackInfo(int width, int height, ByteBuffer sps, ByteBuffer pps) {
        format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setByteBuffer("csd-0", sps);
        format.setByteBuffer("csd-1", pps);
        // Caps the input buffer at 1920 * 1080 = 2,073,600 bytes.
        format.setInteger(KEY_MAX_INPUT_SIZE, 1920 * 1080);
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Sets the sync-frame flag only for keyframes; other frames get flags 0.
     */
    public void setBufferInfo(int offset, int size, long timestampUs, boolean syncFrame) {
        int flag = syncFrame ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
        bufferInfo.set(offset, size, timestampUs, flag);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }
}
