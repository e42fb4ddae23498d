/*
 * Declares the callbacks an engine invokes on its listener. They cover channel join and leave,
 * remote users, connection and device state, audio mixing and effects, recording, snapshots, video
 * frames, and publish and subscribe results. Every method returns void except the two frame
 * filters, which hand a boolean back to the engine that delivered the frame.
 */
package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * Events of an IRtcEngine, delivered on the main thread.
 */
public interface IRtcEventHandler {
    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    /**
     * Carries the same SessionStats type that onSessionStats delivers during the session.
     */
    void onLeaveChannel(SessionStats stats);

    void onUserJoined(long uid);

    /**
     * Unlike onUserJoined, a leave also carries that user's RtcStats and a reason code.
     */
    void onUserLeave(long uid, RtcStats stats, int reason);

    void onCallEstablished();

    void onDisconnectServer(int reason);

    void onProtocolIncompatible(int status);

    void onNetworkQuality(long uid, int quality, NetStats stats);

    void onConnectionTypeChanged(int type);

    void onDeviceEvent(int code, String desc);

    void onSessionStats(SessionStats stats);

    /**
     * The speakers count comes beside two arrays; uids and volumes are read index by index, and
     * totalVolume is a single figure.
     */
    void onReportSpeaker(int speakers, long[] uids, int[] volumes, int totalVolume);

    void onAudioDeviceChanged(int device, Set<Integer> available, boolean changed);

    /**
     * One of only two callbacks with a result; the boolean goes back to the engine that handed
     * over the frame.
     */
    boolean onAudioFrameFilter(AudioFrame frame);

    /**
     * Besides the frame, the engine passes maybeDualInput as it sees it; the boolean result
     * returns to the engine like the audio filter's.
     */
    boolean onVideoFrameFilter(VideoFrame frame, boolean maybeDualInput);

    void onAudioMixingEvent(int event);

    void onAudioMixingProgressUpdated(long current, long total);

    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);

    void onAudioRecordingCompletion(String file);

    void onAVRecordingCompletion(long uid, String file);

    void onLowStorageSpaceWarning(long available);

    void onTakeSnapshotResult(long uid, boolean success, String file);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onFirstVideoFrameAvailable(long uid);

    void onFirstVideoFrameRendered(long uid);

    void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onVideoFpsReported(long uid, int fps);

    void onUserMuteAudio(long uid, boolean mute);

    void onUserMuteVideo(long uid, boolean mute);

    void onUserEnableVideo(long uid, boolean enable);

    void onLiveEvent(int event);

    /**
     * The publish results carry only a code, while the video subscribe results below also name the
     * uid they concern.
     */
    void onPublishVideoResult(int code);

    void onUnpublishVideoResult(int code);

    void onSubscribeVideoResult(long uid, int code);

    void onUnsubscribeVideoResult(long uid, int code);

    /**
     * Audio subscribe results carry only a code, with no uid.
     */
    void onSubscribeAudioResult(int code);

    void onUnsubscribeAudioResult(int code);

    void onRemotePublishVideo(long uid);

    void onRemoteUnpublishVideo(long uid);
}
