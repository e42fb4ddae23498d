package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.capturer.VideoCapturerBase;

/**
 * Re-declares the base methods as abstract, so an external source must supply its own start,
 * format change, stop and dispose.
 */
public abstract class ExternalVideoCapturer extends VideoCapturerBase {
    @Override
    public abstract void dispose();

    /**
     * 开启捕获视频
     *
     * @param width     视频宽
     * @param height    视频高
     * @param framefate 帧率
     */
    @Override
    public abstract void startCapture(int width, int height, int framefate);

    /**
     * 改变捕获视频格式
     *
     * @param width     视频宽
     * @param height    视频高
     * @param framefate 帧率
     */
    @Override
    public abstract void changeCaptureFormat(int width, int height, int framefate);

    @Override
    public abstract void stopCapture();
}
