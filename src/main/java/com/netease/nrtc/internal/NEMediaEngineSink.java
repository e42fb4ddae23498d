/*
 * Defines the callbacks that native media-engine code invokes on a Java implementation. They
 * report connection and login results, participants joining and leaving, publish and subscribe
 * outcomes for audio and video, received video frames and signals, and changes in network quality,
 * IP address or peer network type. Result callbacks carry an int code, and per-user events carry a
 * long uid.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.stats.NetStatInfo;

@CalledByNative
public interface NEMediaEngineSink {

    @CalledByNative
    void onConnected(ConnectInfo connectInfo);

    @CalledByNative
    void onForceIdrFrame(long uid);

    @CalledByNative
    void onLiveEvent(int eventId);

    @CalledByNative
    void onLogin(LoginResInfo resInfo);

    @CalledByNative
    void onLogoutFinished();

    /**
     * Carries both a level and a NetStatInfo for the given uid.
     */
    @CalledByNative
    void onNetQualityChange(long uid, int level, NetStatInfo info);

    @CalledByNative
    void onNotify(String msg, long uid);

    @CalledByNative
    void onP2PState(int code);

    @CalledByNative
    void onPeerDisconnected();

    @CalledByNative
    void onPeerNetTypeChange(int netType);

    @CalledByNative
    void onPeopleJoined(long uid, PeopleJoinInfo info);

    @CalledByNative
    void onPeopleLeft(long uid, int reason);

    @CalledByNative
    void onProtocolIncompatible(int version);

    /**
     * Reports the new public IP together with whether a proxy is in use.
     */
    @CalledByNative
    void onPublicIpChange(String ip, boolean hasProxy);

    @CalledByNative
    void onPublishVideoResult(int code, int width, int height, int framerate);

    /**
     * Takes the same LoginResInfo type as onLogin, so implementations can share the handling.
     */
    @CalledByNative
    void onReLogin(LoginResInfo resInfo);

    /**
     * Delivers one encoded or raw frame as bytes with its size, rotation and whether it is a key
     * frame, tagged with the sender's uid.
     */
    @CalledByNative
    void onReceiveVideo(byte[] frame, long uid, int width, int height, int rotation, boolean isKeyFrame);

    /**
     * Passes a signal id and uid followed by five long values whose meaning depends on the signal.
     */
    @CalledByNative
    void onReceivedAudioSignal(long signal, long uid, long firstValue, long secondValue, long thirdValue, long fourthValue, long fifthValue);

    @CalledByNative
    void onRemotePublishVideo(long uid);

    @CalledByNative
    void onRemoteSubscribeCallback(int code);

    @CalledByNative
    void onRemoteUnpublishVideo(long uid);

    @CalledByNative
    void onRemoteUnsubscribeCallback(int code);

    /**
     * Gives the bitrate change type, the target bitrate and a float fraction.
     */
    @CalledByNative
    void onRequestChangeVideoBitrate(int type, int bitrate, float fraction);

    @CalledByNative
    void onRequestKeyFrame(long uid);

    @CalledByNative
    void onSendAudioSignal(int signal, int value);

    @CalledByNative
    void onServerDisconnected(int reason);

    @CalledByNative
    void onSubscribeAudioResult(int code);

    @CalledByNative
    void onSubscribeVideoResult(long uid, int code);

    @CalledByNative
    void onUnpublishVideoResult(int code);

    @CalledByNative
    void onUnsubscribeAudioResult(int code);

    @CalledByNative
    void onUnsubscribeVideoResult(long uid, int code);

    @CalledByNative
    void onVideoDropFrame(int width, int height);
}
