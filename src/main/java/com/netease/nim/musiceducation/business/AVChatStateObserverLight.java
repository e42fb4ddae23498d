/*
 * Adapts the SDK's audio/video state observer interface so that subclasses implement only three
 * callbacks: call established, user joined and user left. Every other callback is given an empty
 * body, and the two frame filter hooks return false.
 */
package com.netease.nim.musiceducation.business;

import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;
import java.util.Set;

/**
 * Declared abstract, so a concrete observer must supply onCallEstablished, onUserJoined and
 * onUserLeave. It may override any of the empty defaults below when it needs that event.
 */
abstract public class AVChatStateObserverLight implements AVChatStateObserverLite {
    @Override
    abstract public void onCallEstablished();

    @Override
    public void onDeviceEvent(int code, String desc) {
    }

    @Override
    public void onConnectionTypeChanged(int netType) {

    }

    @Override
    public void onLeaveChannel() {

    }

    @Override
    public void onDisconnectServer(int code) {

    }

    @Override
    abstract public void onUserJoined(String account);

    @Override
    abstract public void onUserLeave(String account, int event);

    @Override
    public void onProtocolIncompatible(int status) {

    }

    /**
     * The default returns false without touching the frame, so subclasses that ignore audio frames
     * need no code here.
     */
    @Override
    public boolean onAudioFrameFilter(AVChatAudioFrame frame) {
        return false;
    }

    /**
     * Like the audio filter, this returns false without reading the frame or the dual-input flag.
     */
    @Override
    public boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput) {
        return false;
    }

    @Override
    public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {

    }

    @Override
    public void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy) {

    }

    @Override
    public void onFirstVideoFrameAvailable(String account) {

    }

    @Override
    public void onVideoFrameResolutionChanged(String account, int width, int height, int rotate) {

    }

    @Override
    public void onVideoFpsReported(String account, int fps) {

    }

    @Override
    public void onAudioDeviceChanged(int device, Set<Integer> availables, boolean selectedChanged) {

    }

    @Override
    public void onSessionStats(AVChatSessionStats callStats) {

    }

    @Override
    public void onLiveEvent(int event) {

    }

    @Override
    public void onFirstVideoFrameRendered(String user) {

    }

    @Override
    public void onNetworkQuality(String user, int quality, AVChatNetworkStats stats) {

    }
}
