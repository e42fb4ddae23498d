package com.netease.nrtc.video.render;

/**
 * What a render reports about the frames it draws.
 */
public interface RendererEvents {

    void onFirstFrameRendered();

    void onFrameResolutionChanged(int width, int height, int rotation);

    void onFrameRateReported(int fps);
}
