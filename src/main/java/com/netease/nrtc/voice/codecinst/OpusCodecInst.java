/*
 * Builds Opus codec settings with 20, 40 or 60 ms frames, at 48000 Hz when highQosFlag is set and
 * 16000 Hz otherwise, with two encode channels for music. The constructor derives bitrate and
 * frameSize from the rate and turns on DTX and FEC.
 */
package com.netease.nrtc.voice.codecinst;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.NRtcConstants;

class OpusCodecInst extends AudioCodecInst {

    private static final String TAG = "CodecOpusInst";

    /**
     * encodeChannels only sets the field of that name; channelCount is always 1.
     */
    private OpusCodecInst(int fs, int encodeChannels, int frameMs) {
        // set as default value.
        codecType = NRtcConstants.AudioCodecs.Codec_Opus;

        this.sampleRate = fs;
        this.channelCount = 1;

        // 48000 Hz gives 64000 and 16000 Hz gives 20000.
        this.bitrate = fs > 16000 ? 64000 : 20000;
        // For example, 20 ms at 48000 Hz gives 960 samples and 60 ms at 16000 Hz gives 960.
        this.frameSize = (short) (sampleRate * frameMs / 1000);
        this.codecIndex = 5;
        this.encodeChannels = encodeChannels;
        this.dtx = true;
        this.vbr = false;

        this.inputRate = fs;

        this.fec = true;
    }

    static OpusCodecInst createForFrameSize(int frameSize, boolean highQosFlag, boolean music) {
        // 20, 40 and 60 are kept as given; other values below 40, such as 10 or 30, map to 40, and
        // larger ones, such as 50 or 100, map to 60.
        if (frameSize == 20) {
            return create20ms(highQosFlag, music);
        } else if (frameSize == 40) {
            return create40ms(highQosFlag, music);
        } else if (frameSize == 60) {
            return create60ms(highQosFlag, music);
        } else if (frameSize < 40) {
            return create40ms(highQosFlag, music);
        } else {
            return create60ms(highQosFlag, music);
        }
    }

    /**
     * The high-QoS default is 20 ms at 48000 Hz; otherwise it is 60 ms at 16000 Hz.
     */
    static OpusCodecInst createDefault(boolean highQosFlag, boolean music) {
        if (highQosFlag) {
            return create20ms(true, music);
        } else {
            return create60ms(false, music);
        }
    }

    /**
     * 创建20ms的配置
     */
    private static OpusCodecInst create20ms(boolean highQosFlag, boolean music) {

        int sampleRate = 16000;
        if (highQosFlag) {
            sampleRate = 48000;
        }

        Trace.info(TAG, "create codec 20ms, music:" + music);
        return new OpusCodecInst(sampleRate, music ? 2 : 1, 20);
    }

    /**
     * 创建40ms的配置
     */
    private static OpusCodecInst create40ms(boolean highQosFlag, boolean music) {

        int sampleRate = 16000;
        if (highQosFlag) {
            sampleRate = 48000;
        }

        Trace.info(TAG, "create codec 40ms, music:" + music);
        return new OpusCodecInst(sampleRate, music ? 2 : 1, 40);
    }

    /**
     * 创建60ms的配置
     */
    private static OpusCodecInst create60ms(boolean highQosFlag, boolean music) {

        int sampleRate = 16000;
        if (highQosFlag) {
            sampleRate = 48000;
        }

        Trace.info(TAG, "create codec 60ms, music:" + music);
        return new OpusCodecInst(sampleRate, music ? 2 : 1, 60);
    }

}
