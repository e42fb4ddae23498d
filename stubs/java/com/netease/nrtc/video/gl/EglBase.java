// Stand-in for the EGL wrapper (no GPU here): only the types and constants the project names.
package com.netease.nrtc.video.gl;

public interface EglBase {

    int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

    interface Context {
    }
}
