// Stand-in for the MediaCodec hardware video decoder (no device codec here): the helper creates it, nothing more.
package com.netease.nrtc.video.codec;

public class VideoHardwareDecoder {

    public VideoHardwareDecoder(String codecName, VideoCodecType codecType, int colorFormat, Integer profile,
                                long nativeDecoder, long nativeDpbHelper) {
    }
}
