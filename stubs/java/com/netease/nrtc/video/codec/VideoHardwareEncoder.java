// Stand-in for the MediaCodec hardware video encoder (no device codec here): keeps its settings.
package com.netease.nrtc.video.codec;

import com.netease.nrtc.video.gl.EglBase14;

import java.util.Map;

public class VideoHardwareEncoder {

    final String codecName;
    final VideoCodecType codecType;
    final int frameRate;

    public VideoHardwareEncoder(String codecName, VideoCodecType codecType, Integer surfaceColorFormat,
                                Integer yuvColorFormat, Map<String, Object> params, int frameRate,
                                boolean peercastBlocked, long nativeEncoder, EglBase14.Context sharedContext) {
        this.codecName = codecName;
        this.codecType = codecType;
        this.frameRate = frameRate;
    }
}
