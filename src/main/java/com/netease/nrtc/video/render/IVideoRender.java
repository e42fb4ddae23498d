package com.netease.nrtc.video.render;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;

/**
 * A place that video frames are drawn to, bound to one session (user) at a time.
 */
@CalledByNative
public interface IVideoRender {

    boolean attachToSession(long sessionId);

    long getAttachedSession();

    boolean isAttachedToSession();

    boolean initialize();

    boolean isExternalRender();

    void refreshLayout();

    void release();

    /**
     * The render releases the frame when done with it.
     */
    @CalledByNative
    void renderFrame(VideoFrame frame);

    void setMirror(boolean mirror);

    void setScalingType(RenderCommon.ScalingType scalingType);

    void init(EglBase.Context eglContext, RendererEvents rendererEvents);
}
