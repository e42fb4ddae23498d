/*
 * Camera-specific capture contract layered on VideoCapturer. It adds camera switching, focus,
 * flash, zoom and exposure control, plus callback interfaces through which an implementation
 * reports switch results, camera lifecycle events and focus areas.
 */
package com.netease.vcloud.video.capture;

import android.graphics.Rect;

public interface CameraVideoCapturer extends VideoCapturer
{
    /**
     * Receives the outcome of switchCamera, either a done result or an error description.
     */
    public  interface CameraSwitchHandler {
                void onCameraSwitchDone(boolean result);
        
                void onCameraSwitchError(String errorDescription);
    }

    public interface CameraEventsHandler {
                void onCameraError(String errorDescription);
        
                void onCameraFreezed(String errorDescription);
        
                void onCameraOpening(int cameraId);
        
                void onFirstFrameAvailable();
        
                void onCameraClosed();
    }
    
    /**
     * Registered through setFocusAreaCallback; receives a Rect through FocusArea.
     */
    interface AreaFocusCallback {

        void FocusArea(Rect rect);
    }
    void onConfigurationChanged();
    
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler switchHandler);
    
    void setAutoFocus(boolean focusEnabled);
    
    int setFlash(boolean flashOn);
    void setFocusArea(float touchX, float touchY, int areaSize);

    void setFocus();

    void setFocusAreaCallback(AreaFocusCallback focusAreaCallback);
    
    void setZoom(int zoom);
    
    int getMaxZoom();
    
    int getCurrentZoom();

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    int getExposureCompensation();

    void setExposureCompensation(int value);


}
