package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.nrtc.base.Trace;

/**
 * What the hardware encoder and decoder helpers share: the codec list and the formats they accept.
 */
public abstract class HardwareCodecBase {

    static final int[] supportedColorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    static final int[] supportedSurfaceFormats = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};

    /**
     * Null when the platform cannot list its codecs.
     */
    static MediaCodecInfo[] getCodecInfos() {
        try {
            return new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        } catch (RuntimeException e) {
            Trace.error("HardwareCodecBase", "get codec infos failed: " + e);
            return null;
        }
    }

    /**
     * The first of the wanted formats that the codec offers, in the order of the wanted list.
     */
    static Integer selectColorFormat(int[] wanted, MediaCodecInfo.CodecCapabilities capabilities) {
        if (capabilities == null) {
            return null;
        }
        for (int format : wanted) {
            for (int offered : capabilities.colorFormats) {
                if (offered == format) {
                    return format;
                }
            }
        }
        return null;
    }

    static boolean isSupportedCodec(MediaCodecInfo info, VideoCodecType type) {
        for (String mime : info.getSupportedTypes()) {
            if (mime.equalsIgnoreCase(type.mimeType())) {
                return true;
            }
        }
        return false;
    }
}
