// Stand-in for the MediaCodec hardware video encoder (no device codec here): the helper creates it, nothing more.
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.gl.EglBase14;

import java.util.Map;

public class VideoHardwareEncoder {

    public VideoHardwareEncoder(String codecName, VideoCodecType codecType, Integer surfaceColorFormat,
                                Integer yuvColorFormat, Map<String, Object> params, int frameRate,
                                boolean peercastBlocked, long nativeEncoder, EglBase14.Context sharedContext) {
    }
}
