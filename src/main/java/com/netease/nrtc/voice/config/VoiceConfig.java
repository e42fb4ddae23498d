/*
 * Static helpers for voice setup: one builds an AudioCodecInst from a codec index and frame length
 * and then overrides several of its fields. Others forward audio-effect switches to
 * AudioEffectsPolicy, and two pick codec indexes, letting an AUDIO_CODEC config entry take
 * precedence over the device level.
 */
package com.netease.nrtc.voice.config;

import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.device.AudioCapability;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.engine.rawapi.RtcAudioCodec;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.voice.codecinst.AudioCodecInst;
import com.netease.nrtc.voice.device.AudioEffectsPolicy;

/**
 * 语音配置相关
 */
public class VoiceConfig {

    /**
     * 支持的合法采样率，按照从小到大排列
     */
    public static final int[] sampleRates = new int[] {8000, 16000, 32000, 44100, 48000};

    /**
     * 支持的声道数，按照从小到大排列
     */
    public static final int[] channelCounts = new int[] {1, 2};

    /** 创建编码参数 */
    public static AudioCodecInst createCodec(int codecIndex, int frameSize, int bitrate, boolean qos, boolean music, boolean fec, boolean dtx) {
        // A positive frameSize asks for that length; zero or less lets the codec's default decide,
        // and createFallback covers a null result from either factory.
        AudioCodecInst codecInst = null;
        if (frameSize > 0) {
            codecInst = AudioCodecInst.createForCodec(codecIndex, frameSize, qos, music);
        } else {
            // not set, auto select
            codecInst = AudioCodecInst.createDefaultForCodec(codecIndex, qos, music);
        }
        if (codecInst == null) {
            codecInst = AudioCodecInst.createFallback();
        }

        // The caller's bitrate, fec and dtx replace whatever the factory chose, such as Opus's
        // 64000 or 20000 bitrate.
        codecInst.bitrate = bitrate;
        codecInst.fec = fec;
        codecInst.dtx = dtx;

        // The codecIndex argument only chooses the factory; the instance's own codecIndex is
        // rewritten here from the device level: 1 gives 0, 2 gives 3 and any other level gives 5.
        int deviceLevel = AudioCapability.getDeviceLevel();
        if (deviceLevel == 1) {
            codecInst.codecIndex = 0;

        } else if (deviceLevel == 2) {

            codecInst.codecIndex = 3;
        } else {
            codecInst.codecIndex = 5;
        }

        // Checked last, so this flag overrides the device-level choice above.
        if (CallStatsKeys.forceDefaultAudioCodec) {
            codecInst.codecIndex = 0;
        }

        return codecInst;
    }

    public static void setAgcMode(int mode) {
        AudioEffectsPolicy.setAgcMode(mode);
    }

    /**
     * setNoiseSuppression and setSoftwareNs both set the software switch, and
     * isNoiseSuppressionEnabled and isSoftwareNs both read it back.
     */
    public static void setNoiseSuppression(boolean enable) {
        AudioEffectsPolicy.setSoftwareNs(enable);
    }

    /**
     * Reports the software echo cancellation set by setEchoCancelEnabled, not the audio-service
     * switch behind setAecEnabled and isAecEnabled.
     */
    public static boolean isEchoCancelEnabled() {
        return AudioEffectsPolicy.isSoftwareAec();
    }

    public static void setFarAgcMode(int mode) {
        AudioEffectsPolicy.setFarAgcMode(mode);
    }

    /** 开启关闭3A算法中的自动增益 */
    public static void setAutoGainControl(boolean enable) {
        AudioEffectsPolicy.setSoftwareAgc(enable);
    }

    public static boolean isNoiseSuppressionEnabled() {
        return AudioEffectsPolicy.isSoftwareNs();
    }

    /** 开启关闭3A算法中的软件噪声消除 */
    public static void setSoftwareNs(boolean enable) {
        AudioEffectsPolicy.setSoftwareNs(enable);
    }

    public static boolean isSoftwareNs() {
        return AudioEffectsPolicy.isSoftwareNs();
    }

    /** 设置音频服务的的硬件噪声消除 */
    public static void setNsEnabled(boolean enable) {
        AudioEffectsPolicy.setNsEnabled(enable);
    }

    public static boolean isNsEnabled() {
        return AudioEffectsPolicy.getNsEnabled();
    }

    /** 开启关闭音频服务的硬件回声消除 */
    public static void setAecEnabled(boolean enable) {
        AudioEffectsPolicy.setAecEnabled(enable);
    }

    public static boolean isAecEnabled() {
        return AudioEffectsPolicy.getAecEnabled();
    }

    /** 开启关闭音频服务的硬件自动增益 */
    public static void setAgcEnabled(boolean enable) {
        AudioEffectsPolicy.setAgcEnabled(enable);
    }

    /** 返回当前音频服务是否开启了硬件自动增益 */
    public static boolean isAgcEnabled() {
        return AudioEffectsPolicy.getAgcEnabled();
    }

    public static void setEchoCancelEnabled(boolean enable) {
        AudioEffectsPolicy.setSoftwareAec(enable);
    }

    /** 根据设备策略获取需要配置的语音编码 */
    public static int getVoiceCodecIndex(boolean highQos) {

        // An AUDIO_CODEC entry is mapped by name through RtcAudioCodec.codecIndex and skips the
        // device-level logic below.
        if (ConfigStore.has(ConfigKeys.AUDIO_CODEC)) {
            return RtcAudioCodec.codecIndex((String) ConfigStore.get(ConfigKeys.AUDIO_CODEC));
        }

        int codec;
        // With high QoS, device level 1 gets iLBC and any other level gets Opus.
        if (highQos) {
            int deviceLevel = AudioCapability.getDeviceLevel();
            if (deviceLevel != 1) {
                codec = NRtcConstants.AudioCodecs.Codec_Opus;
            } else {
                codec = NRtcConstants.AudioCodecs.Codec_ILBC;
            }
        } else {
            // Without high QoS the result is a number parsed from a fixed string, with a different
            // string for device level 1.
            int deviceLevel = AudioCapability.getDeviceLevel();
            if (deviceLevel != 1) {
                codec = Integer.parseInt("4532");
            } else {
                codec = Integer.parseInt("5432");
            }
        }
        return codec;
    }

    /** Get fallback codec index */
    public static int getFallbackCodecIndex(boolean highQos) {

        if (ConfigStore.has(ConfigKeys.AUDIO_CODEC)) {
            return RtcAudioCodec.codecIndex((String) ConfigStore.get(ConfigKeys.AUDIO_CODEC));
        }

        int codec;
        if (highQos) {
            int deviceLevel = AudioCapability.getDeviceLevel();
            if (deviceLevel != 1) {
                codec = NRtcConstants.AudioCodecs.Codec_Opus;
            } else {
                codec = NRtcConstants.AudioCodecs.Codec_ILBC;
            }
        } else {
            // Unlike getVoiceCodecIndex, both device-level branches parse the same string here, so
            // only the high-QoS path depends on the device level.
            int deviceLevel = AudioCapability.getDeviceLevel();
            if (deviceLevel != 1) {
                codec = Integer.parseInt("4532");
            } else {
                codec = Integer.parseInt("4532");
            }
        }
        return codec;
    }
}
