/*
 * Contract for a frame source. initialize supplies a context, the CapturerObserver that receives
 * frames and a SurfaceView; start, stop, format change and dispose then drive capture.
 */
package com.netease.vcloud.video.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

public interface VideoCapturer {
    void initialize(Context applicationContext, CapturerObserver frameObserver, SurfaceView startSurface);
    
    void startCapture(int width, int height, int framerate);
    
      void setSupportedSizeRatio(boolean supported);
    
    void stopCapture() throws InterruptedException;
    
    void changeCaptureFormat(int width, int height, int framerate);
    
    void setCallbackBufferNum(int num);
    
    void dispose();
    
     SurfaceTexture getCameraTexture();
}
