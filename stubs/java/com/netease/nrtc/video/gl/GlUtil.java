// Stand-in for the GL helpers (no GPU here): texture ids from GLES20 as the host gives them.
package com.netease.nrtc.video.gl;

import android.opengl.GLES20;

public class GlUtil {

    public static int generateTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        return ids[0];
    }
}
