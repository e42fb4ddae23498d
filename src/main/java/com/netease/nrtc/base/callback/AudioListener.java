/*
 * Per-uid callback fired during statistics sampling.
 */
package com.netease.nrtc.base.callback;

/**
 * Called once per active uid in each statistics sample.
 */
public interface AudioListener {
    void onAudio(long uid);
}
