/*
 * Wraps one engine AudioFrame, fixed at construction.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.audio.AudioFrame;

/**
 * 交给观察者过滤的一帧音频。
 */
public class AVChatAudioFrame {
    private final AudioFrame frame;

    public AVChatAudioFrame(AudioFrame frame) {
        this.frame = frame;
    }
}
