package com.netease.nrtc.sdk.video;

import android.content.Context;

import com.netease.nrtc.video.gl.SurfaceTextureHelper;

import java.nio.ByteBuffer;

/**
 * Base of every video input. Results and frames go to the observer passed to initialize.
 */
public abstract class IVideoCapturer {
    /**
     * getType reports one of these values. CameraVideoCapturer fixes it to CAMERA.
     */
    public enum Type {
        CAMERA,
        CAMERA2,
        EXTERNAL,
        FILE,
        SCREEN_CAST,
    }

    /**
     * 获取视频输入类型
     * @return {@link Type}
     */
    public abstract Type getType();

    /**
     * The observer gets start success, stop, and each frame as a byte array, a ByteBuffer, or a GL
     * texture id with its transform matrix. Rotation, format, timestamp and mirror come with every
     * frame, and stride and offset with the buffer forms.
     */
    public abstract void initialize(Context applicationContext,
                                    SurfaceTextureHelper surfaceTextureHelper,
                                    VideoCapturerObserver capturerObserver);

    /**
     * 开启捕获视频
     *
     * @param width     视频宽
     * @param height    视频高
     * @param framefate 帧率
     */
    public abstract void startCapture(int width, int height, int framefate);

    /**
     * 改变捕获视频格式
     *
     * @param width     视频宽
     * @param height    视频高
     * @param framefate 帧率
     */
    public abstract void changeCaptureFormat(int width, int height, int framefate);

    /**
     * Declared to throw InterruptedException, so callers must handle interruption.
     */
    public abstract void stopCapture() throws InterruptedException;

    public abstract void dispose();

    /**
     * 视频捕获回调
     */
    public interface VideoCapturerObserver {
        /**
         * 视频开启回调
         * @param success 是否成功开启
         */
        void onCapturerStarted(boolean success);

        /**
         * 视频停止回调
         */
        void onCapturerStopped();

        /**
         *
         * @param data 采集出来的数据
         * @param width 视频宽度
         * @param height 视频高度
         * @param format 帧格式
         * @param mirror 是否镜像
         */
        int onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, int format, int stride, int offset, long timestamp, boolean mirror);

        /**
         *
         * @param data 采集出来的数据
         * @param width 视频宽度
         * @param height 视频高度
         * @param format 帧格式
         * @param mirror 是否镜像
         */
        int onByteBufferFrameCaptured(ByteBuffer data, int width, int height, int rotation, int format, int stride, int offset, long timestamp, boolean mirror);

        /**
         * Texture帧回调
         * @param texture 视频帧的纹理id
         * @param width  视频宽度
         * @param height 视频高度
         * @param transform 纹理转换矩阵
         * @param format 帧格式
         * @param mirror 是否镜像
         */
        int onTextureFrameCaptured(int texture, int width, int height, float[] transform, int rotation, int format, long timestamp, boolean mirror);
    }
}
