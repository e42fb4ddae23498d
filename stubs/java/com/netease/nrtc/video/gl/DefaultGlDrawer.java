// Stand-in for the default GL shader drawer (no GPU here).
package com.netease.nrtc.video.gl;

public class DefaultGlDrawer implements GlDrawer {

    @Override
    public void release() {
    }
}
