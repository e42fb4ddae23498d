/*
 * The voice engine passes captured frames out through onSendAudioFrame and pulls one frame per uid
 * and index through onGetAudioFrame.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * Where the voice engine sends captured audio and fetches audio to play.
 */
public interface AudioFrameHandler {
    int onSendAudioFrame(long time, WrappedNativeAudioFrame frame);

    /**
     * Null plays silence.
     */
    WrappedNativeAudioFrame onGetAudioFrame(long uid, int index);
}
