/*
 * Maps a codec name to its NRtcConstants.AudioCodecs index by matching it case-insensitively
 * against four names.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.NRtcConstants;

/**
 * Audio codec names.
 */
public class RtcAudioCodec {
    /**
     * The NRtcConstants.AudioCodecs index of a codec name, -1 when unknown.
     */
    public static int codecIndex(String name) {
        if (name == null) {
            return -1;
        }
        // Lowercasing first means "OPUS" and "Opus" both match; the null check above keeps
        // toLowerCase from throwing.
        switch (name.toLowerCase()) {
            case "g711":
                return NRtcConstants.AudioCodecs.Codec_G711;
            case "g722":
                return NRtcConstants.AudioCodecs.Codec_G722;
            case "opus":
                return NRtcConstants.AudioCodecs.Codec_Opus;
            case "ilbc":
                return NRtcConstants.AudioCodecs.Codec_ILBC;
            default:
                return -1;
        }
    }
}
