// Stand-in for the GL frame drawer (no GPU here): the drawing contract, nothing drawn.
package com.netease.nrtc.video.gl;

public interface GlDrawer {

    void release();
}
