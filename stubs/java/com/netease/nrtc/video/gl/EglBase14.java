// Stand-in for the EGL 1.4 wrapper (no GPU here): a shared context is only passed along.
package com.netease.nrtc.video.gl;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {

    class Context implements EglBase.Context {
        public Context(EGLContext eglContext) {
        }
    }
}
