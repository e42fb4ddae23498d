/*
 * Callback set for a call's lifecycle and media: joining and leaving the channel, peers arriving
 * and leaving, server disconnects, per-account network quality, device and connection changes,
 * first frames, resolution and fps, and periodic statistics. Two methods return booleans, which
 * lets the observer act on raw audio and video frames instead of only watching them.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;

import java.util.Map;
import java.util.Set;

/**
 * 音视频通话状态观察者。
 */
public interface AVChatStateObserverLite {
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onUserJoined(String account);

    void onUserLeave(String account, int event);

    void onLeaveChannel();

    void onProtocolIncompatible(int status);

    void onDisconnectServer(int code);

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onCallEstablished();

    void onDeviceEvent(int code, String desc);

    void onConnectionTypeChanged(int netType);

    void onFirstVideoFrameAvailable(String account);

    void onFirstVideoFrameRendered(String account);

    void onVideoFrameResolutionChanged(String account, int width, int height, int rotate);

    void onVideoFpsReported(String account, int fps);

    /**
     * Gets each video frame as a mutable AVChatVideoFrame; the boolean return tells whether
     * changes made to its fields should be used.
     */
    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    void onAudioDeviceChanged(int device, Set<Integer> available, boolean selectedChanged);

    void onReportSpeaker(Map<String, Integer> speakers, int mixedEnergy);

    /**
     * Gets an AVChatSessionStats, which AVChatSessionStats.fork builds as a field-by-field copy of
     * the engine's SessionStats.
     */
    void onSessionStats(AVChatSessionStats sessionStats);

    void onLiveEvent(int event);
}
