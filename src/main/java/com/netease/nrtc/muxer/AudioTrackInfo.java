/*
 * Describes one AAC audio track for a MediaMuxer: the constructor builds the MediaFormat once,
 * with the caller's buffer as codec-specific data csd-0, and one BufferInfo object is refilled
 * before each sample write.
 */
package com.netease.nrtc.muxer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AudioTrackInfo {

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat format;

    public AudioTrackInfo(ByteBuffer byteBuffer, int sampleRate, int channelCount) {
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate, channelCount);
        format.setByteBuffer("csd-0", byteBuffer);
        // profile:2
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, 16);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Overwrites the single shared BufferInfo with flags 0, so no audio sample is marked as a sync
     * frame; the caller must use it before the next call.
     */
    public void setBufferInfo(int offset, int size, long timestampUs) {
        bufferInfo.set(offset, size, timestampUs, 0);
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }
}
