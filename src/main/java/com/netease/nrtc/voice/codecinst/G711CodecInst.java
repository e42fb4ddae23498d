/*
 * Builds mono G.711 codec settings at 8000 Hz with bitrate 0, where frameSize counts samples as
 * rate times milliseconds over 1000. Frame lengths that are not a positive multiple of 10 up to
 * 120 ms fall back to 30 or 60 ms.
 */
package com.netease.nrtc.voice.codecinst;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.NRtcConstants;

class G711CodecInst extends AudioCodecInst {

    private static final String TAG = "CodecG711Inst";

    private G711CodecInst(int rate, int frameMs) {
        // set as default value.
        codecType = NRtcConstants.AudioCodecs.Codec_G711;

        this.sampleRate = rate;
        this.channelCount = 1;
        this.bitrate = 0;
        this.frameSize = (short) (sampleRate * frameMs / 1000);
    }

    /**
     * 创建30ms的配置
     */
    public static G711CodecInst create30ms() {

        Trace.info(TAG, "create codec 30ms");
        return new G711CodecInst(8000, 30);
    }

    /**
     * 按指定帧长创建
     *
     * @param frameSize frame size ms
     */
    public static G711CodecInst createWithFrameSize(int frameSize) {

        Trace.info(TAG, "create codec with fixed size " + frameSize + "ms");

        // Example fallbacks: 25 ms and 0 ms map to 30 ms (240 samples), while 150 ms maps to 60 ms
        // (480 samples).
        if (frameSize % 10 != 0 || frameSize <= 0 || frameSize > 120) {
            if (frameSize <= 40) {
                // 30
                return create30ms();
            } else {
                // 60
                return create60ms();
            }
        } else {
            // Accepted sizes run at 8000 Hz like the 30/60 ms fallbacks, e.g. 20 ms gives 160
            // samples.
            return new G711CodecInst(8000, frameSize);
        }

    }

    /**
     * 创建60ms的配置
     */
    public static G711CodecInst create60ms() {

        Trace.info(TAG, "create codec 60ms");
        return new G711CodecInst(8000, 60);
    }
}
