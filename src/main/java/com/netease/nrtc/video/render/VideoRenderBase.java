package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;

/**
 * Base of renders that take the frames themselves (external renders): each frame goes to
 * {@link #onFrame} and is released after it.
 */
public abstract class VideoRenderBase implements IVideoRender {

    private final Object sessionLock = new Object();
    private long sessionId;
    private RendererEvents rendererEvents;
    private boolean firstFrameRendered;

    @Override
    public boolean attachToSession(long sessionId) {
        synchronized (sessionLock) {
            if (this.sessionId != 0) {
                return this.sessionId == sessionId;
            }
            this.sessionId = sessionId;
            return sessionId != 0;
        }
    }

    @Override
    public long getAttachedSession() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    @Override
    public boolean isAttachedToSession() {
        synchronized (sessionLock) {
            return sessionId != 0;
        }
    }

    @Override
    public boolean isExternalRender() {
        return true;
    }

    @Override
    public void init(EglBase.Context eglContext, RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        this.firstFrameRendered = false;
    }

    @Override
    public void renderFrame(VideoFrame frame) {
        try {
            onFrame(frame);
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                if (rendererEvents != null) {
                    rendererEvents.onFirstFrameRendered();
                }
            }
        } finally {
            frame.release();
        }
    }

    public abstract void onFrame(VideoFrame frame);

    @Override
    public void release() {
        synchronized (sessionLock) {
            sessionId = 0;
        }
        rendererEvents = null;
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public void setMirror(boolean mirror) {
    }

    @Override
    public void setScalingType(RenderCommon.ScalingType scalingType) {
    }
}
