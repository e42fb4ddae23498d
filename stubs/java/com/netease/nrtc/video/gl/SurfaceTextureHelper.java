// Stand-in for the camera SurfaceTexture helper (no GPU here): a type handed to capturers and the native engine.
package com.netease.nrtc.video.gl;

import android.os.Handler;

public class SurfaceTextureHelper {

    private final Handler handler;

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
    }

    public static SurfaceTextureHelper create(Handler handler) {
        return new SurfaceTextureHelper(handler);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Empty here; the GL helper frees its SurfaceTexture, texture and EGL context.
     */
    public void dispose() {
    }
}
