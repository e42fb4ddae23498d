// Stand-in for the MediaCodec hardware video decoder (no device codec here): keeps its settings.
package com.netease.nrtc.video.codec;

public class VideoHardwareDecoder {

    final String codecName;
    final VideoCodecType codecType;
    final int colorFormat;

    public VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, Integer profile,
                                long nativeDecoder, long nativeDpbHelper) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.colorFormat = colorFormat;
    }
}
