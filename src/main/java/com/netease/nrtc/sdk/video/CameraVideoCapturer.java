package com.netease.nrtc.sdk.video;

/**
 * 摄像头视频捕获
 */
public abstract class CameraVideoCapturer extends IVideoCapturer {
    /**
     * A subclass that does not override this reports CAMERA, so Type.CAMERA2 never comes from this
     * method.
     */
    @Override
    public Type getType() {
        return Type.CAMERA;
    }

    /**
     * 是否是多摄像头
     *
     * @return true 多摄像头 false 就一个摄像头
     */
    public abstract boolean hasMultipleCameras();

    /**
     * 切换摄像头
     *
     * @return 切换结果
     */
    public abstract int switchCamera();

    /**
     * 设置变焦
     *
     * @param value 0 为不放大 值越大，放大倍数越大。
     */
    public abstract void setZoom(int value);

    /**
     * 获取当前摄像头放大倍数
     *
     * @return 当前的缩放倍数
     */
    public abstract int getCurrentZoom();

    /**
     * 获取当前设备支持的最大缩放倍数
     *
     * @return 最大缩放倍数
     */
    public abstract int getMaxZoom();

    /**
     * 设置闪光灯
     *
     * @param enable true 开启 false 关闭
     * @return 设置结果
     */
    public abstract int setFlash(boolean enable);

    /**
     * 设置聚焦， 需要传相对屏幕的位置比例
     *
     * @param x 横坐标与屏幕宽度比，value >= 0
     * @param y 纵坐标与屏幕高度比，value>=0
     */
    public abstract void setFocusAreas(float x, float y);

    /**
     * 设置测光，需要传相对屏幕的位置比例
     *
     * @param x 横坐标与屏幕宽度比，value >= 0
     * @param y 纵坐标与屏幕高度比，value>=0
     */
    public abstract void setMeteringAreas(float x, float y);
}
