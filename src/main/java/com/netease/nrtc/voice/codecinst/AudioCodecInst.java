package com.netease.nrtc.voice.codecinst;

import com.netease.nrtc.sdk.NRtcConstants;

/**
 * Encoder settings handed to the voice engine; the codec insts fill them per codec and frame length.
 */
public abstract class AudioCodecInst {

    /** 2 G711, 3 G722, 4 Opus, 5 iLBC */
    public int codecType;
    public int sampleRate;
    public int channelCount;
    public int bitrate;
    public int codecIndex;
    public int encodeChannels;
    public int inputRate;
    public int packetLoss;
    public int redundancy;
    public int mode;
    /** samples per frame */
    public short frameSize;
    public boolean dtx;
    public boolean vbr;
    public boolean fec;

    /**
     * @param codec one codec, or a list of codec digits in order of preference (e.g. 4532); the first
     *              digit that names a codec wins
     * @return null when no digit names a codec
     */
    public static AudioCodecInst createForCodec(int codec, int frameMs, boolean qos, boolean music) {
        for (char c : String.valueOf(codec).toCharArray()) {
            switch (c - '0') {
                case NRtcConstants.AudioCodecs.Codec_G711: return G711CodecInst.createWithFrameSize(frameMs);
                case NRtcConstants.AudioCodecs.Codec_G722: return G722CodecInst.createWithFrameSize(frameMs);
                case NRtcConstants.AudioCodecs.Codec_Opus: return OpusCodecInst.createForFrameSize(frameMs, qos, music);
                case NRtcConstants.AudioCodecs.Codec_ILBC: return ILBCCodecInst.createWithFrameSize(frameMs);
            }
        }
        return null;
    }

    public static AudioCodecInst createDefaultForCodec(int codec, boolean qos, boolean music) {
        for (char c : String.valueOf(codec).toCharArray()) {
            switch (c - '0') {
                case NRtcConstants.AudioCodecs.Codec_G711: return qos ? G711CodecInst.create30ms() : G711CodecInst.create60ms();
                case NRtcConstants.AudioCodecs.Codec_G722: return qos ? G722CodecInst.create30ms() : G722CodecInst.create60ms();
                case NRtcConstants.AudioCodecs.Codec_Opus: return OpusCodecInst.createDefault(qos, music);
                case NRtcConstants.AudioCodecs.Codec_ILBC: return qos ? ILBCCodecInst.create30ms() : ILBCCodecInst.create60ms();
            }
        }
        return null;
    }

    public static AudioCodecInst createFallback() {
        return OpusCodecInst.createDefault(false, false);
    }

    @Override
    public String toString() {
        return "codec:" + codecType + ", rate:" + sampleRate + ", frame:" + frameSize + ", bitrate:" + bitrate
                + ", channels:" + channelCount + ", index:" + codecIndex + ", fec:" + fec + ", dtx:" + dtx;
    }
}
