/*
 * A reusable audio buffer with its format fields. The direct buffer is allocated once at
 * construction. reset() only clears the buffer's position and limit and zeroes the counts, so the
 * same frame can be refilled.
 */
package com.netease.nrtc.sdk.audio;

import java.nio.ByteBuffer;

/**
 * One chunk of 16-bit PCM audio in a direct buffer (up to 100 ms of 48 kHz stereo).
 */
public class AudioFrame {
    /**
     * 48000 / 10 = 4800 samples per channel in 100 ms, times 2 channels, times 2 bytes per sample
     * = 19200 bytes.
     */
    private static final int MAX_BYTES = 48000 / 10 * 2 * 2;

    private final ByteBuffer data = ByteBuffer.allocateDirect(MAX_BYTES);
    private int channels;
    private int samplesPerSec;
    private int samplesPerChannel;

    public void reset() {
        data.clear();
        channels = 0;
        samplesPerSec = 0;
        samplesPerChannel = 0;
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    public int getSamplesPerChannel() {
        return samplesPerChannel;
    }

    public void setSamplesPerChannel(int samplesPerChannel) {
        this.samplesPerChannel = samplesPerChannel;
    }
}
