// Stand-in for the Camera2 capturer (no camera here): the Camera1 stand-in reporting CAMERA2.
package com.netease.nrtc.video.capturer.camera;

public class Camera2Capturer extends Camera1Capturer {

    public Camera2Capturer(boolean captureToTexture, boolean unused) {
        super(captureToTexture, unused);
    }

    @Override
    public Type getType() {
        return Type.CAMERA2;
    }
}
