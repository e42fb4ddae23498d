/*
 * Picks a hardware video encoder for a codec type and, when native code asks, wraps it in a
 * VideoHardwareEncoder. createEncoder calls findEncoder, which first tries an encoder named in
 * ConfigStore. If none is configured, it checks a per-model blacklist flag, then scans the
 * platform codec list for an encoder that passes the format and vendor-name checks. A static set
 * of disabled MIME types, changed by enableH264Encoding and disableH264Encoding, is read only by
 * isH264Enabled, so createEncoder and isH264Supported ignore it.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.video.gl.EglBase14;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@CalledByNative
public class VideoHardwareEncoderHelper extends HardwareCodecBase {

    /**
     * Holds MIME strings whose hardware encoding was switched off; H264 is the only type the shown
     * methods add or remove.
     */
    private static Set<String> disabledMimeTypes = new HashSet<String>();

    /**
     * Returns null when the device reports no hardware codec support, the model is blacklisted,
     * codec info is unavailable or no listed encoder qualifies. A configured encoder wins even on
     * a blacklisted model, because the blacklist is checked only after the configured lookup
     * fails.
     */
    private static CodecCandidate findEncoder(VideoCodecType type) {
        if (!DeviceInfo.isHardwareCodecSupported()) {
            return null;
        }

        CodecCandidate candidate;
        CodecCandidate compat = loadConfiguredEncoder(type);
        if (compat != null) {
            Trace.info("VideoHardwareEncoderHelper", "Found compat encoder " + compat.toString());
            return compat;
        } else {
            if (isBlacklistedModel(type)) {
                Trace.info("VideoHardwareEncoderHelper", "Model: " + Build.MODEL + " has black listed hw encoder.");
                return null;
            }

            // The first acceptable encoder in the platform's list order is returned, so list order
            // decides ties between vendors.
            MediaCodecInfo[] codecInfos = HardwareCodecBase.getCodecInfos();
            if (codecInfos == null) {
                Trace.info("VideoHardwareEncoderHelper", "Cannot retrieve codec info.");
                return null;
            }

            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo == null || !isEncoder(codecInfo)) {
                    continue;
                }

                Trace.debug("VideoHardwareEncoderHelper", "Found available encoder " + codecInfo.getName());
                candidate = buildCandidate(codecInfo, type);
                if (candidate != null) {
                    Trace.info("VideoHardwareEncoderHelper", "Found target encoder " + candidate.toString());
                    return candidate;
                }
            }
        }
        return null;
    }

    private static boolean isEncoder(MediaCodecInfo codecInfo) {
        return codecInfo != null && codecInfo.isEncoder();
    }

    /**
     * True when the candidate's name has a vendor prefix that DeviceInfo reports as enabled;
     * createEncoder uses it only for peercast sessions.
     */
    private static boolean isVendorBlocked(CodecCandidate candidate) {
        String name = candidate.name;
        if (DeviceInfo.isQcomEnabled() && name.startsWith("OMX.qcom.")) {
            return true;
        } else if (DeviceInfo.isExynosEnabled() && name.startsWith("OMX.Exynos.")) {
            return true;
        }
        return false;
    }

    private static CodecCandidate buildCandidate(MediaCodecInfo codecInfo, VideoCodecType type) {
        if (!isSupportedCodec(codecInfo, type)) {
            return null;
        }
        // Both formats come from the same capabilities for the type's MIME string, each chosen
        // from its own supported list by selectColorFormat.
        Integer colorFormat = selectColorFormat(supportedColorFormats, codecInfo.getCapabilitiesForType(type.mimeType()));
        Integer surfaceFormat = selectColorFormat(HardwareCodecBase.supportedSurfaceFormats, codecInfo.getCapabilitiesForType(type.mimeType()));

        // A candidate needs at least one usable input path, either buffer color format or surface
        // format.
        if (colorFormat == null && surfaceFormat == null) {
            return null;
        }

        CodecCandidate candidate = new CodecCandidate(codecInfo.getName(),
                colorFormat,
                surfaceFormat,
                Collections.<String, Object> emptyMap());

        // The vendor-name whitelist is applied last, after the format checks, so a codec with
        // usable formats but an unlisted vendor is still rejected.
        if (isSupportedEncoder(codecInfo, type)) {
            return candidate;
        }
        return null;
    }

    /**
     * Only H264 has configuration keys, so for any other type the name stays null and the method
     * returns null.
     */
    private static CodecCandidate loadConfiguredEncoder(VideoCodecType type) {
        String name = null;
        int surfaceFormat = -1;
        int colorFormat = -1;
        switch (type)
        {
            case H264:
                name = (String) ConfigStore.get(ConfigKeys.H264_ENCODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKeys.H264_ENCODER_COLOR_FORMAT, -1);
                surfaceFormat = ConfigStore.getInt(ConfigKeys.H264_ENCODER_SURFACE_FORMAT, -1);
                break;
        }


        // Needs a non-empty name and at least one configured format found in its supported list.
        // Each format is kept only if listed, else null. For example, a listed surface format with
        // an unlisted color format yields a candidate whose colorFormat is null.
        if (StringUtils.isNotEmpty(name) && (ArrayUtils.contains(HardwareCodecBase.supportedSurfaceFormats, surfaceFormat) || ArrayUtils.contains(supportedColorFormats, colorFormat))) {
            return new CodecCandidate(name,
                    ArrayUtils.contains(supportedColorFormats, colorFormat) ? colorFormat : null,
                    ArrayUtils.contains(supportedSurfaceFormats, surfaceFormat) ? surfaceFormat : null,
                    Collections.<String, Object> emptyMap());
        }
        return null;
    }

    public static void disableH264Encoding() {
        Trace.info("VideoHardwareEncoderHelper", "HW H264 encoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableH264Encoding() {
        Trace.info("VideoHardwareEncoderHelper", "HW H264 encoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * Whitelist by encoder's name
     * @return true if the encoder's vendor is supported for the type
     */
    private static boolean isSupportedEncoder(MediaCodecInfo codecInfo, VideoCodecType type) {
        String name = codecInfo.getName();
        // H264 accepts three vendor prefixes and H265 one; any other type falls through to false.
        switch (type)
        {
            case H264:
                if (name.startsWith("OMX.qcom.") || name.startsWith("OMX.Exynos.") || name.startsWith("OMX.sprd.")) {
                    return true;
                }
                break;
            case H265:
                if (name.startsWith("OMX.qcom.")) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Black list by model
     * @return true if in blacklist
     */
    private static boolean isBlacklistedModel(VideoCodecType type) {
        // Only H264 has a blacklist flag, read from ConfigStore with a default of false.
        switch (type) {
            case H264:
                return ConfigStore.getBoolean(ConfigKeys.H264_ENCODER_BLACKLISTED, false);
            default:
                return false;
        }
    }

    @CalledByNative
    public static VideoHardwareEncoder createEncoder(String codecType, boolean isPeercast,
                                           EglBase14.Context sharedEGLContext, long encoderPtr) {

        // valueOf throws IllegalArgumentException for a name that matches no enum constant, rather
        // than returning null.
        VideoCodecType type = VideoCodecType.valueOf(codecType);
        CodecCandidate candidate = findEncoder(type);
        if (candidate == null) {
            return null;
        }
        // A non-null candidate means the type is H264 or H265, the only types that can pass
        // configuration or the whitelist, so getFrameRate cannot throw here.
        int frameRate = getFrameRate(type);

        // The constructor takes the surface format before the color format, which is the reverse
        // of the CodecCandidate constructor's order.
        return new VideoHardwareEncoder(
                candidate.name,
                type,
                candidate.surfaceFormat,
                candidate.colorFormat,
                null,
                frameRate,
                isPeercast && isVendorBlocked(candidate),
                encoderPtr,
                sharedEGLContext
        );
    }

    private static int getFrameRate(VideoCodecType type) {
        switch (type)
        {
            case H264:
                // The low-frame-rate flag drops H264 from 20 to 5 frames per second.
                return CallStatsKeys.lowFrameRateEnabled ? 5 : 20;
            case H265:
                return 20;
            default:
                throw new IllegalArgumentException("Unsupported VideoCodecType " + type);
        }
    }

    /**
     * Runs the full encoder search on every call; nothing is cached.
     */
    public static boolean isH264Supported() {
        if (findEncoder(VideoCodecType.H264) != null) {
            return true;
        }
        return false;
    }

    public static boolean isH264Enabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264Supported();
    }

    static class CodecCandidate {

        final String name;
        final Integer surfaceFormat;
        final Integer colorFormat;
        /**
         * Both build paths pass an empty map, so toString prints it as {}.
         */
        Map<String, Object> params;

        CodecCandidate(String name, Integer colorFormat, Integer surfaceFormat, Map<String, Object> params) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.params = params;
            this.surfaceFormat = surfaceFormat;
        }

        @Override
        public String toString() {
            // A missing format prints as "00"; a color format of 21 prints as "Color: 0x15".
            String surfaceText = this.surfaceFormat != null ? Integer.toHexString( this.surfaceFormat) : "00";
            String colorText = this.colorFormat != null ? Integer.toHexString(this.colorFormat) : "00";
            String paramText = this.params != null ? this.params.toString() : "{}";
            return "Name:" + this.name + ". Color: 0x" + colorText + ". Surface: 0X" + surfaceText + ". Params: " + paramText;
        }
    }
}
