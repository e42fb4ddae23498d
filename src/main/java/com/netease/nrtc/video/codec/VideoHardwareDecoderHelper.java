/*
 * Picks an Android MediaCodec hardware video decoder for H264 or H265 and wraps it in a
 * VideoHardwareDecoder for native callers. createDecoder resolves the codec type and calls
 * findDecoder. findDecoder first tries a decoder named in ConfigStore, then honours the H264
 * blacklist, then scans the system codec list. In that scan, encoders are skipped, and each
 * candidate must pass the codec, color-format and vendor-prefix checks. The static
 * disabledMimeTypes set is changed by enableHwDecoding and disableHwDecoding but is read only by
 * isH264Enabled.
 */
package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigStore;
import com.netease.nrtc.base.ArrayUtils;
import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CalledByNative;

import java.util.HashSet;
import java.util.Set;

@CalledByNative
public class VideoHardwareDecoderHelper extends HardwareCodecBase {
    /**
     * Result of a lookup: decoder name, chosen color format and an optional profile. The profile
     * is non-null only when it comes from the H264 configuration; scanned decoders always carry
     * null.
     */
    static class DecoderInfo {
        final String name;
        final int colorFormat;
        final Integer profile;

        DecoderInfo(String name, int colorFormat, Integer profile) {
            this.name = name;
            this.colorFormat = colorFormat;
            this.profile = profile;
        }
    }

    /**
     * Shared static state: only the H264 MIME type is ever added or removed, and createDecoder
     * never reads this set.
     */
    private static Set<String> disabledMimeTypes = new HashSet<>();

    /**
     * Returns null below API 19, when the model is blacklisted, when codec infos are unavailable,
     * or when no candidate passes; otherwise the first passing decoder in list order wins.
     */
    private static DecoderInfo findDecoder(VideoCodecType codecType, boolean useSurface) {
        if (!DeviceInfo.isAtLeastApi19()) {
            return null;
        }

        // A decoder named in the configuration takes precedence over the system scan.
        DecoderInfo compatDecoder = getConfiguredDecoder(codecType, useSurface);
        if (compatDecoder != null) {
            Trace.info("VideoHardwareDecoderHelper", "Found compat decoder " + compatDecoder.name
                    + ". Color: 0x" + Integer.toHexString(compatDecoder.colorFormat)
                    + ". Surface: " + useSurface);
            return compatDecoder;
        }

        String reason = null;
        // The blacklist only blocks the system scan, since a configured decoder has already been
        // returned above.
        if (isBlackListed(codecType)) {
            reason = "Model: " + Build.MODEL + " has black listed hw decoder.";
        } else {
            MediaCodecInfo[] codecInfos = getCodecInfos();
            if (codecInfos == null) {
                reason = "Cannot retrieve codec info.";
            } else {
                for (MediaCodecInfo codecInfo : codecInfos) {
                    // Null entries and encoders are skipped so only decoders are considered.
                    if (codecInfo == null || isEncoderInfo(codecInfo)) {
                        continue;
                    }
                    DecoderInfo targetDecoder = getSupportedDecoder(codecInfo, codecType);
                    if (targetDecoder != null) {
                        Trace.info("VideoHardwareDecoderHelper", "Found target decoder " + targetDecoder.name
                                + ". Color: 0x" + Integer.toHexString(targetDecoder.colorFormat));
                        return targetDecoder;
                    }
                }
            }
        }
        if (reason != null) {
            Trace.info("VideoHardwareDecoderHelper", reason);
        }
        return null;
    }

    private static boolean isEncoderInfo(MediaCodecInfo info) {
        return info != null ? info.isEncoder() : false;
    }

    /**
     * Only H264 can be blacklisted, and only when the config flag is true; it defaults to false.
     */
    private static boolean isBlackListed(VideoCodecType codecType) {
        switch (codecType) {
            case H264:
                return ConfigStore.getBoolean(ConfigKeys.H264_BLACKLIST_ENABLED, false);

            default:
                return false;
        }
    }

    /**
     * Applies three gates in order: codec support, a color format chosen from
     * supportedColorFormats against the decoder's capabilities, then the vendor prefix. Any
     * exception while reading capabilities leaves colorFormat null, so the decoder is rejected
     * rather than aborting the scan.
     */
    private static DecoderInfo getSupportedDecoder(MediaCodecInfo codecInfo,
                                                   VideoCodecType codecType) {
        if (!isSupportedCodec(codecInfo, codecType)) {
            return null;
        }

        Integer colorFormat = null;
        try {
            colorFormat = selectColorFormat(supportedColorFormats,
                    codecInfo.getCapabilitiesForType(codecType.mimeType()));
        } catch (Exception e) {
            Trace.warn("VideoHardwareDecoderHelper", "isSupportedCodec failed:" + e);
        }
        if (colorFormat == null) {
            return null;
        }
        if (!isKnownVendor(codecInfo, codecType)) {
            return null;
        }
        return new DecoderInfo(codecInfo.getName(), colorFormat, null);
    }

    /**
     * Reads per-codec settings. H265 has no profile key, so its profile stays null. Any other
     * codec type leaves name null, so the method returns null.
     */
    private static DecoderInfo getConfiguredDecoder(VideoCodecType codecType, boolean useSurface) {
        String name = null;
        int colorFormat = -1;
        Integer profile = null;
        switch (codecType) {
            case H264:
                name = (String) ConfigStore.get(ConfigKeys.H264_DECODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKeys.H264_DECODER_COLOR_FORMAT, -1);
                profile = (Integer) ConfigStore.get(
                        ConfigKeys.H264_DECODER_PROFILE);
                break;

            case H265:
                name = (String) ConfigStore.get(ConfigKeys.H265_DECODER_NAME);
                colorFormat = ConfigStore.getInt(ConfigKeys.H265_DECODER_COLOR_FORMAT, -1);
                break;
        }

        // With a surface the decoder renders directly, so a configured name alone is enough and
        // the color format is not checked. For buffer output the color format must also be in
        // supportedColorFormats; an unset format stays -1 and rejects the entry.
        if (useSurface) {
            if (StringUtils.isNotEmpty(name)) {
                return new DecoderInfo(name, colorFormat, profile);
            }

        } else {
            if (StringUtils.isNotEmpty(name) && ArrayUtils.contains(supportedColorFormats, colorFormat)) {
                return new DecoderInfo(name, colorFormat, profile);
            }
        }

        return null;
    }

    /**
     * Affects only the H264 entry; the result is seen through isH264Enabled.
     */
    public static void disableHwDecoding() {
        Trace.info("VideoHardwareDecoderHelper", "HW H264 decoding is disabled");
        disabledMimeTypes.add(VideoCodecType.H264.mimeType());
    }

    public static void enableHwDecoding() {
        Trace.info("VideoHardwareDecoderHelper", "HW H264 decoding is enabled");
        disabledMimeTypes.remove(VideoCodecType.H264.mimeType());
    }

    /**
     * Allow-list by name prefix. For example, a name starting "OMX.Exynos." passes for H264 but
     * fails for H265, where only "OMX.qcom." is accepted.
     */
    private static boolean isKnownVendor(MediaCodecInfo info, VideoCodecType codecType) {
        String name = info.getName();
        switch (codecType) {
            case H264:
                return name.startsWith("OMX.qcom.")
                        || name.startsWith("OMX.Exynos.")
                        || name.startsWith("OMX.sprd.");

            case H265:
                return name.startsWith("OMX.qcom.");

            default:
                return false;
        }
    }

    @CalledByNative
    public static VideoHardwareDecoder createDecoder(
            String codecTypeName, boolean useSurface,
            long nativeDecoder, long nativeMediaCodecDpbHelper) {
        // valueOf throws IllegalArgumentException if the name matches no VideoCodecType constant.
        VideoCodecType codecType = VideoCodecType.valueOf(codecTypeName);
        DecoderInfo decoderInfo = findDecoder(codecType, useSurface);
        // A null return tells the native caller that no hardware decoder is available; the two
        // native handles are passed through unchanged.
        return decoderInfo == null ? null : new VideoHardwareDecoder(
                decoderInfo.name,
                codecType,
                decoderInfo.colorFormat,
                decoderInfo.profile,
                nativeDecoder,
                nativeMediaCodecDpbHelper);
    }

    /**
     * Checks buffer output, so a configured decoder counts only when its color format is in
     * supportedColorFormats.
     */
    public static boolean isH264Supported() {
        return findDecoder(VideoCodecType.H264, false) != null;
    }

    /**
     * Checks the disable flag first, so a disabled H264 skips the full decoder lookup that
     * isH264Supported runs on every call.
     */
    public static boolean isH264Enabled() {
        return !disabledMimeTypes.contains(VideoCodecType.H264.mimeType()) && isH264Supported();
    }

}
