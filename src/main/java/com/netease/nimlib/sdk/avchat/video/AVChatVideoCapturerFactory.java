/*
 * Static entry points that build the capturers used in calls. The two camera methods create an SDK
 * capturer and wrap it in CameraCapturerAdapter to match the AVChatCameraCapturer type. The file
 * and screen methods construct their AVChat capturer classes directly and return them unwrapped.
 */
package com.netease.nimlib.sdk.avchat.video;

import android.content.Intent;
import android.media.projection.MediaProjection;

import com.netease.nimlib.avchat.CameraCapturerAdapter;
import com.netease.nrtc.sdk.video.VideoCapturerFactory;

import java.io.IOException;

/**
 * 音视频通话中使用的视频采集器工厂方法
 */
public class AVChatVideoCapturerFactory {
    /**
     * 创建Camera capturer.
     *
     * @param useFront
     *          使用前置摄像头
     * @return Camera2 capturer
     */
    public static AVChatCameraCapturer createCamera2Capturer(boolean useFront) {
        // The useFront flag is passed unchanged to the SDK's Camera2 factory, and the result is
        // wrapped in the adapter.
        return new CameraCapturerAdapter(VideoCapturerFactory.createCamera2Capturer(useFront));
    }

    /**
     * 创建Camera capturer.
     *
     * @param useFront
     *          使用前置摄像头
     * @return Camera capturer
     */
    public static AVChatCameraCapturer createCameraCapturer(boolean useFront) {
        // Same wrapping as the Camera2 variant, but built from the SDK's older camera capturer.
        return new CameraCapturerAdapter(VideoCapturerFactory.createCameraCapturer(useFront));
    }

    /**
     * 创建文件采集器对象
     *
     * @param videoFilePath 视频文件路径
     */
    public static AVChatFileVideoCapturer createFileVideoCapturer(String videoFilePath) throws IOException {
        // Any IOException from the constructor reaches the caller as is, for example when the file
        // cannot be opened.
        return new AVChatFileVideoCapturer(videoFilePath);
    }

    /**
     * 创建屏幕采集器
     * @param permissionIntent    获取录屏权限时返回的data
     * @param mediaProjectionCallback projection回调
     * */
    public static AVChatScreenCapturer createScreenVideoCapturer(Intent permissionIntent, MediaProjection.Callback mediaProjectionCallback) {
        // The intent is the data returned when the user grants screen-capture permission.
        return new AVChatScreenCapturer(permissionIntent, mediaProjectionCallback);
    }
}
