// Stand-in for the EGL wrapper (no GPU here): only the types and constants the project names.
package com.netease.nrtc.video.gl;

import android.opengl.EGL14;

public interface EglBase {

    int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    interface Context {
    }
}
