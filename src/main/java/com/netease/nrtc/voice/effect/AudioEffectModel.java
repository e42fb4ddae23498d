/*
 * Holds one decoded effect as PCM bytes in a direct buffer sized from sample rate, channels and
 * duration, filled by appendData and read by the loader.
 */
package com.netease.nrtc.voice.effect;

import java.nio.ByteBuffer;

/**
 * 音效模型
 */
public class AudioEffectModel {

    private final int sampleRate;

    private final int channels;

    private final long durationUs;

    private final ByteBuffer buffer;

    AudioEffectModel(int sampleRate, int channel, long durationUs) {
        this.sampleRate = sampleRate;
        this.channels = channel;
        this.durationUs = durationUs;
        // Two bytes per sample: 48000 Hz, 2 channels and 1,000,000 us give 192000 bytes; the
        // product is computed as long before the cast.
        this.buffer = ByteBuffer.allocateDirect((int) (sampleRate * channel * durationUs * 2 / 1000 / 1000));
    }

    public int getDataLength() {
        // The buffer is never flipped, so position equals the bytes appended so far.
        return buffer.position();
    }

    void appendData(ByteBuffer data) {
        // A chunk that does not fit whole is skipped rather than truncated.
        if (buffer.remaining() < data.limit()) {
            return;
        }
        buffer.put(data);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    @Override
    public String toString() {
        return "Effect model [ sample rate :" + sampleRate + " , channel = " + channels + " , durationUs = " + durationUs + ", data len = " + buffer.position() + " ]";
    }
}
