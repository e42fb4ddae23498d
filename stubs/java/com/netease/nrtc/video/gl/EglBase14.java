// Stand-in for the EGL 1.4 wrapper (no GPU here): holds the shared context it is given.
package com.netease.nrtc.video.gl;

import android.opengl.EGLContext;

public interface EglBase14 extends EglBase {

    class Context implements EglBase.Context {
        private final EGLContext eglContext;

        public Context(EGLContext eglContext) {
            this.eglContext = eglContext;
        }

        public EGLContext getRawContext() {
            return eglContext;
        }
    }
}
