// Stand-in for the camera's capture-format probe: no device reports a special format, so NV21 is used.
package com.netease.vcloud.video.capture.camera;

import android.graphics.ImageFormat;

public class CaptureSupportChecker {
    public static boolean isSupported(long feature) {
        return false;
    }

    public static int getImageFormat() {
        return ImageFormat.NV21;
    }
}
