/*
 * Builds mono iLBC codec settings at 8000 Hz with bitrate 0, offering only 30 or 60 ms frames,
 * whose sizes in samples are 240 and 480.
 */
package com.netease.nrtc.voice.codecinst;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.sdk.NRtcConstants;

class ILBCCodecInst extends AudioCodecInst {

    private static final String TAG = "CodecILBCInst";

    private ILBCCodecInst(int rate, int frameMs) {
        // set as default value.
        codecType = NRtcConstants.AudioCodecs.Codec_ILBC;

        this.sampleRate = rate;
        this.channelCount = 1;
        this.bitrate = 0;
        this.frameSize = (short) (sampleRate * frameMs / 1000);
    }

    /**
     * 创建30ms的配置
     */
    public static ILBCCodecInst create30ms() {

        Trace.info(TAG, "create codec 30ms");
        return new ILBCCodecInst(8000, 30);
    }

    /**
     * 创建60ms的配置
     */
    public static ILBCCodecInst create60ms() {

        Trace.info(TAG, "create codec 60ms");
        return new ILBCCodecInst(8000, 60);
    }

    /**
     * 指定frameSize
     *
     * @param frameSize frame size ms
     */
    public static ILBCCodecInst createWithFrameSize(int frameSize) {

        // Any requested length, including 20 ms, is rounded to one of the two: up to 40 ms gives
        // 30 ms, and longer gives 60 ms.
        if (frameSize <= 40) {
            // 30
            return create30ms();
        } else {
            // 60
            return create60ms();
        }
    }
}
