/*
 * String keys for the compatibility settings that ConfigStore holds: audio processing, audio
 * codec, and video encoder and decoder choices. Each value's type is set by the code that stores
 * it and the getter that reads it.
 */
package com.netease.nrtc.config;

/**
 * Names of the per-device compatibility settings kept in ConfigStore.
 */
public interface ConfigKeys {
    String AUDIO_CODEC = "audio_codec";
    String EXCLUDED_DECODER_MIMES = "excluded_decoder_mimes";
    String FAR_GAIN_CONTROL_TYPE = "far_gain_control_type";
    String AGC_MODE = "agc_mode";
    String FAR_AGC_MODE = "far_agc_mode";
    String AEC_BLACKLIST = "aec_blacklist";
    String NS_BLACKLIST = "ns_blacklist";
    String AGC_BLACKLIST = "agc_blacklist";
    String AEC_TYPE = "aec_type";
    String AGC_TYPE = "agc_type";
    String NS_TYPE = "ns_type";
    /**
     * Encoder and decoder settings are kept per codec, H.264 and H.265, so each can be set
     * separately.
     */
    String H264_ENCODER_NAME = "h264_encoder_name";
    String H264_ENCODER_COLOR_FORMAT = "h264_encoder_color_format";
    String H264_ENCODER_SURFACE_FORMAT = "h264_encoder_surface_format";
    String H264_ENCODER_BLACKLISTED = "h264_encoder_blacklisted";
    String H264_BLACKLIST_ENABLED = "h264_blacklist_enabled";
    String H264_DECODER_NAME = "h264_decoder_name";
    String H264_DECODER_COLOR_FORMAT = "h264_decoder_color_format";
    String H264_DECODER_PROFILE = "h264_decoder_profile";
    String H265_DECODER_NAME = "h265_decoder_name";
    String H265_DECODER_COLOR_FORMAT = "h265_decoder_color_format";
}
