/*
 * Builds the camera capturer, passing the facing choice, event handler and Camera2 flag straight
 * to CameraVideoCapturerImpl.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.camera.CameraVideoCapturerImpl;

public class VideoCapturerFactory {
    
    public static VideoCapturer createCameraCapturer(
            boolean isFrontCamera, CameraVideoCapturer.CameraEventsHandler eventsHandler,boolean useCamera2) {
        return new CameraVideoCapturerImpl(isFrontCamera,eventsHandler,useCamera2);
    }
}
