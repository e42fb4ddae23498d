/*
 * Builds mono G.722 codec settings at 16000 Hz with bitrate 0, with frameSize in samples and
 * invalid frame lengths falling back to 30 or 60 ms.
 */
package com.netease.nrtc.voice.codecinst;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.NRtcConstants;

class G722CodecInst extends AudioCodecInst {

    private static final String TAG = "CodecG722Inst";

    private G722CodecInst(int rate, int frameMs) {
        // set as default value.
        codecType = NRtcConstants.AudioCodecs.Codec_G722;

        this.sampleRate = rate;
        this.channelCount = 1;
        this.bitrate = 0;
        // For example, 30 ms at 16000 Hz gives 480 samples and 60 ms gives 960.
        this.frameSize = (short) (sampleRate * frameMs / 1000);
    }

    /**
     * 创建30ms的配置
     */
    public static G722CodecInst create30ms() {

        Trace.info(TAG, "create codec 30ms");
        return new G722CodecInst(16000, 30);
    }

    /**
     * 指定frameSize
     *
     * @param frameSize frame size ms
     */
    public static G722CodecInst createWithFrameSize(int frameSize) {

        Trace.info(TAG, "create codec with fixed size " + frameSize + "ms");

        // A valid 20 ms gives 320 samples; 45 ms is not a multiple of 10 and maps to 60 ms.
        if (frameSize % 10 != 0 || frameSize <= 0 || frameSize > 120) {
            if (frameSize <= 40) {
                // 30
                return create30ms();
            } else {
                // 60
                return create60ms();
            }
        } else {
            return new G722CodecInst(16000, frameSize);
        }

    }

    /**
     * 创建60ms的配置
     */
    public static G722CodecInst create60ms() {

        Trace.info(TAG, "create codec 60ms");
        return new G722CodecInst(16000, 60);
    }
}
