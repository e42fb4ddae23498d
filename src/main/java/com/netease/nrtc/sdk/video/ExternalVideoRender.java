/*
 * Abstract base for a caller-supplied renderer: subclasses implement initialize and onFrame, while
 * release only defers to VideoRenderBase.
 */
package com.netease.nrtc.sdk.video;

import com.netease.nrtc.video.render.VideoRenderBase;

public abstract class ExternalVideoRender extends VideoRenderBase {
    @Override
    public abstract boolean initialize();

    @Override
    public void release() {
        super.release();
    }

    @Override
    public abstract void onFrame(VideoFrame frame);
}
