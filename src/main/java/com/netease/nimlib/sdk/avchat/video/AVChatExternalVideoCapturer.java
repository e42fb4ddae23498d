/*
 * Base class for capturers that the app drives itself. A subclass implements start, stop, format
 * change and dispose. It then reports frames and capture state by calling the on* methods. Each of
 * those fetches the observer held by ExternalVideoCapturer and forwards the event to it, or drops
 * the event when no observer is set.
 */
package com.netease.nimlib.sdk.avchat.video;

import com.netease.nrtc.sdk.video.ExternalVideoCapturer;
import com.netease.nrtc.sdk.video.IVideoCapturer;

/**
 * 外部视频采集器，采集结果通过观察者回调转发。
 */
public abstract class AVChatExternalVideoCapturer extends ExternalVideoCapturer implements AVChatVideoCapturer {
    @Override
    public IVideoCapturer asVideoCapturer() {
        // Returns this instance, so the same object serves where the SDK expects an
        // IVideoCapturer.
        return this;
    }

    @Override
    public abstract void stopCapture();

    @Override
    public abstract void startCapture(int width, int height, int framerate);

    @Override
    public abstract void dispose();

    @Override
    public abstract void changeCaptureFormat(final int width, final int height, final int framerate);

    /**
     * 指示采集到一帧数据
     * @see IVideoCapturer.VideoCapturerObserver#onByteBufferFrameCaptured(byte[], int, int, int, int, int, int, long, boolean)
     */
    public int onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, int streamType,
                                             int dataFormat, int dataLength, long offset, boolean isLandscape) {
        // The observer is read again on every frame, so frames reported before an observer is
        // attached are dropped without error.
        IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();
        if (videoCapturerObserver != null) {
            videoCapturerObserver.onByteBufferFrameCaptured(data, width, height, rotation, streamType, dataFormat,
                    dataLength, offset, isLandscape);
        }
        // Returns 0 whether or not an observer received the frame, so the result does not show
        // delivery.
        return 0;
    }

    /**
     * 指示采集已经启动
     * @see IVideoCapturer.VideoCapturerObserver#onCapturerStarted(boolean)
     */
    public void onCapturerStarted(boolean success) {
        // The start result, success or failure, is forwarded only if an observer is present at
        // this moment.
        IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();
        if (videoCapturerObserver != null) {
            videoCapturerObserver.onCapturerStarted(success);
        }
    }

    /**
     * 指示采集已经停止
     * @see IVideoCapturer.VideoCapturerObserver#onCapturerStopped()
     */
    public void onCapturerStopped() {
        // As with the other callbacks, a stop notice with no observer is lost.
        IVideoCapturer.VideoCapturerObserver videoCapturerObserver = super.getVideoCapturerObserver();
        if (videoCapturerObserver != null) {
            videoCapturerObserver.onCapturerStopped();
        }
    }
}
