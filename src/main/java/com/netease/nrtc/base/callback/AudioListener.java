package com.netease.nrtc.base.callback;

/**
 * Called once per uid whose audio is active.
 */
public interface AudioListener {
    void onAudio(long uid);
}
