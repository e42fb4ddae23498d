package com.netease.nrtc.sdk.video;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.netease.nrtc.monitor.CaptureReporter;
import com.netease.nrtc.video.capturer.camera.Camera1Capturer;
import com.netease.nrtc.video.capturer.camera.Camera2Capturer;

import java.io.IOException;

public class VideoCapturerFactory {

    /**
     *
     * @param isSurface 摄像头视频捕获后的格式，true: 视频采集数据为纹理 false: 视频采集数据为NV21
     * @return CameraVideoCapturer
     */
    public static CameraVideoCapturer createCameraCapturer(boolean isSurface) {
        // Only NV21 buffer capture is reported. Texture capture creates the capturer without a
        // report.
        if (!isSurface) {
            CaptureReporter.report(CaptureReporter.BUFFER_CAPTURE);
        }
        // This factory always passes false as the second argument.
        return new Camera1Capturer(isSurface, false);
    }

    /**
     *
     * @param isSurface 摄像头视频捕获后的格式，true: 视频采集数据为纹理 false: 视频采集数据为NV21
     * @return CameraVideoCapturer
     */
    public static CameraVideoCapturer createCamera2Capturer(boolean isSurface) {
        if (!isSurface) {
            CaptureReporter.report(CaptureReporter.BUFFER_CAPTURE);
        }
        // Camera2 is used only from API 22. Older devices fall back to the Camera1 capturer with
        // the same arguments.
        if (Build.VERSION.SDK_INT >= 22) {
            return new Camera2Capturer(isSurface, false);
        }
        return new Camera1Capturer(isSurface, false);
    }

    /**
     * 使用video文件作为视频输入源
     * @param path 视频文件路径
     * @return FileVideoCapturer
     * @throws IOException 文件无法打开时抛出
     */
    public static FileVideoCapturer createFileVideoCapturer(String path) throws IOException {
        return new FileVideoCapturer(path);
    }

    /**
     * 使用屏幕作为视频输入源
     * <br><strong>注意: 此功能仅在 Android 5.0 (API level 21)  及以上版本以上可用。</strong><br/>
     * @param mediaProjectionPermissionResultData 屏幕分享前取得的权限凭证数据
     * @param mediaProjectionCallback 屏幕分享结束的通知回调
     * @return ScreenVideoCapturer
     */
    public static ScreenVideoCapturer createScreenVideoCapturer(Intent mediaProjectionPermissionResultData,
                                                                MediaProjection.Callback mediaProjectionCallback) {
        // No API level check is made here. On devices below API 21 this must not be called.
        return new ScreenVideoCapturer(mediaProjectionPermissionResultData, mediaProjectionCallback);
    }
}
