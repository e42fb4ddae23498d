/*
 * Callback sink a capturer uses to report start and stop and to hand over each frame, either as a
 * byte array with its CaptureConfig or as a SurfaceTexture.
 */
package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
    
    void onByteBufferFrameCaptured(int rotation, byte[] data, CaptureConfig format, int width, int height, boolean textureSize, long timestamp);
    
    void onTextureFrameCaptured(int rotation, SurfaceTexture surfaceTexture, int width, int height, int orientation, int timestamp, boolean cfg, long captureTimeNs);
    
    void onOutputFormatRequest(int width, int height, int cfg);
}
