/*
 * Abstract facade for audio and video calls, obtained only through getInstance, which returns a
 * static instance held by AVChatManagerImpl. Callers register observers for hang-up, callee
 * answers, control commands, other-client answers, incoming calls, call state and timeouts. They
 * then enable the engine with one of the enableRtc overloads, place or accept calls, and steer
 * audio, video, rendering, recording, mixing and subscriptions on that same instance. Asynchronous
 * operations report through AVChatCallback or AVChatRoomServerCallback, while synchronous ones
 * return boolean or int results directly.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

/**
 * 音视频通话管理器，进程内唯一。
 */
public abstract class AVChatManager {

    /**
     * Reads the static instance field of AVChatManagerImpl.SingletonHolder; the JVM initializes
     * that nested class, and so the field, on the first such access.
     */
    public static AVChatManager getInstance() {
        return AVChatManagerImpl.SingletonHolder.instance;
    }

    public abstract AVChatNetworkProxy getNetworkProxy();

    public abstract void setNetworkProxy(AVChatNetworkProxy proxy);

    /**
     * Hang-up events arrive as AVChatCommonEvent, the base type that the callee, control and
     * other-client events below extend.
     */
    public abstract void observeHangUpNotification(Observer<AVChatCommonEvent> callback, boolean register);

    /**
     * Callee answers arrive as AVChatCalleeAckEvent, whose chat id, account and chat type are
     * copied from the call's AVChatData.
     */
    public abstract void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> callback, boolean register);

    /**
     * Control events carry the byte command a peer sent, the same type sendControlCommand takes.
     */
    public abstract void observeControlNotification(Observer<AVChatControlEvent> callback, boolean register);

    /**
     * Answers from another online client of the same account arrive as AVChatOnlineAckEvent, which
     * adds that client's type.
     */
    public abstract void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> callback, boolean register);

    public abstract void observeIncomingCall(Observer<AVChatData> callback, boolean register);

    /**
     * Takes AVChatStateObserverLite, so an AVChatStateObserver, which extends it, can be passed
     * here as well.
     */
    public abstract void observeAVChatState(AVChatStateObserverLite callback, boolean register);

    public abstract void observeTimeoutNotification(Observer<Long> callback, boolean register);

    /**
     * Five overloads enable the engine with increasing detail: a relative int, a compatible-mode
     * flag and server addresses, alone or combined; each returns a boolean result.
     */
    public abstract boolean enableRtc();

    public abstract boolean enableRtc(int relative);

    public abstract boolean enableRtc(int relative, boolean compatibleMode);

    public abstract boolean enableRtc(AVChatServerAddresses addresses);

    public abstract boolean enableRtc(int relative, boolean compatibleMode, AVChatServerAddresses addresses);

    public abstract boolean disableRtc();

    /**
     * The methods suffixed 2 report asynchronously through AVChatCallback; call2 delivers an
     * AVChatData, whose getChatId gives the same long type that hangUp2, accept2 and
     * sendControlCommand take.
     */
    public abstract void call2(String account, AVChatType callType, AVChatNotifyOption notifyOption, AVChatCallback<AVChatData> callback);

    /**
     * createRoom delivers an AVChatChannelInfo, while joinRoom2 and leaveRoom2 address a room by
     * its String id.
     */
    public abstract void createRoom(String roomName, String extraMessage, AVChatCallback<AVChatChannelInfo> callback);

    public abstract void joinRoom2(String roomId, AVChatType callType, AVChatCallback<AVChatData> callback);

    public abstract void leaveRoom2(String roomId, AVChatCallback<Void> callback);

    public abstract void hangUp2(long chatId, AVChatCallback<Void> callback);

    public abstract boolean enableVideo();

    public abstract boolean disableVideo();

    public abstract void accept2(long chatId, AVChatCallback<Void> callback);

    public abstract boolean setChannelProfile(int profile);

    public abstract boolean enableAudienceRole(boolean enabled);

    public abstract boolean isAudienceRole();

    public abstract boolean setExternalAudioSource(boolean enabled);

    /**
     * Returns an int rather than a boolean; the raw bytes are described by sample rate, channel
     * count, bit depth and sample count.
     */
    public abstract int pushExternalAudioData(byte[] data, int sampleRate, int channel, int bitDepth, int sampleCount, boolean withSyncPts);

    /**
     * Local and remote render setup both take an IVideoRender, a mirror flag and a z-order; the
     * remote variant is keyed by account.
     */
    public abstract boolean setupLocalVideoRender(IVideoRender render, boolean mirror, int zOrder);

    public abstract boolean setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int zOrder);

    /**
     * Typed by AVChatParameters.Key<T>, so the compiler ties each value to its key; for example,
     * the Key<Integer> KEY_SERVER_RECORD_MODE accepts only an Integer.
     */
    public abstract <T> void setParameter(AVChatParameters.Key<T> key, T value);

    public abstract <T> T getParameter(AVChatParameters.Key<T> key);

    public abstract void setParameters(AVChatParameters parameters);

    public abstract AVChatParameters getParameters(AVChatParameters params);

    public abstract boolean takeSnapshot(String account);

    public abstract boolean setVideoQualityStrategy(int strategy);

    public abstract boolean isLocalVideoMuted();

    public abstract boolean isLocalAudioMuted();

    public abstract boolean isMicrophoneMute();

    public abstract void rate(int score, String description);

    /**
     * Sends a single byte for a chat id, the same type AVChatControlEvent.getControlCommand
     * returns.
     */
    public abstract void sendControlCommand(long chatId, byte controlCommand, AVChatCallback<Void> callback);

    /**
     * Unlike the AVChatCallback methods, the result arrives as an int code plus a String through
     * AVChatRoomServerCallback.
     */
    public abstract void setAsMainArea(String account, AVChatRoomServerCallback callback);

    public abstract void setSpeaker(boolean enabled);

    public abstract void setMicrophoneMute(boolean mute);

    /**
     * The boxed Long return type admits null, which would throw NullPointerException if unboxed
     * directly.
     */
    public abstract Long getUidByAccount(String account);

    /**
     * Returns an int code; AVChatStateObserver declares matching onPublishVideoResult and
     * onUnpublishVideoResult callbacks.
     */
    public abstract int publishVideo();

    public abstract int unpublishVideo();

    public abstract long getCurrentChatId();

    public abstract boolean setPlayCapturedAudioVolume(float volume);

    public abstract boolean startVideoPreview();

    public abstract boolean stopVideoPreview();

    public abstract boolean isAllRemoteAudioMuted();

    public abstract boolean isRemoteAudioMuted(String account);

    public abstract boolean isRemoteVideoMuted(String account);

    public abstract void muteLocalVideo(boolean muted);

    public abstract void muteLocalAudio(boolean muted);

    public abstract void muteAllRemoteAudio(boolean muted);

    public abstract void muteRemoteAudio(String account, boolean muted);

    public abstract void muteRemoteVideo(String account, boolean muted);

    public abstract boolean stopPlayCapturedAudio();

    public abstract boolean startPlayCapturedAudio();

    public abstract boolean startAVRecording(String account);

    public abstract boolean stopAVRecording(String account);

    /**
     * Two overloads start audio recording, one with an explicit sample rate; AVChatStateObserver
     * declares onAudioRecordingCompletion with a file path.
     */
    public abstract boolean startAudioRecording(int sampleRate);

    public abstract boolean startAudioRecording();

    public abstract boolean stopAudioRecording();

    /**
     * Takes a file path, playback and sharing flags, an int loopback and a send scale; pause,
     * resume, seek and the two volume setters below act on this mixing, and AVChatStateObserver
     * declares event and progress callbacks for it.
     */
    public abstract boolean startAudioMixing(String filePath, boolean playback, boolean sharing, int loopback, float sendScale);

    public abstract boolean stopAudioMixing();

    public abstract boolean pauseAudioMixing();

    public abstract boolean resumeAudioMixing();

    public abstract boolean setAudioMixingSendVolume(float scale);

    public abstract boolean setAudioMixingPlaybackVolume(float scale);

    public abstract boolean seekAudioMixing(long offset);

    /**
     * Configures the external mixing stream that pushExternalAudioMixingStream feeds with raw
     * bytes, rate, channels and sample count, returning an int.
     */
    public abstract boolean setExternalAudioMixingStream(boolean activeMode, boolean sendAudio, boolean playback);

    public abstract int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channel, int sampleCount);

    public abstract void selectAudioDevice(int device);

    public abstract boolean speakerEnabled();

    /**
     * Subscriptions return int codes; AVChatStateObserver declares per-account subscribe and
     * unsubscribe result callbacks for video and account-free ones for audio.
     */
    public abstract int subscribeVideo(String account);

    public abstract int unsubscribeVideo(String account);

    public abstract int subscribeActiveAudio();

    public abstract int unsubscribeActiveAudio();

    public abstract boolean isAutoPublishVideo();

    public abstract boolean isAutoSubscribeVideo();

    public abstract boolean isAutoSubscribeAudio();

    public abstract int setAutoPublish(boolean pubVideo, boolean subVideo);

    /**
     * Effects are addressed by an int id: preload pairs an id with a file, play and stop take the
     * same id, and AVChatStateObserver declares preload and play-event callbacks keyed by it.
     */
    public abstract void preloadAudioEffect(int effectId, String filePath);

    public abstract boolean playAudioEffect(int effectId, int times, boolean local, float sendScale);

    public abstract boolean stopPlayAudioEffect(int effectId);

    /**
     * Accepts any AVChatVideoCapturer, such as the camera, file or screen capturers, each of which
     * unwraps to an IVideoCapturer through asVideoCapturer.
     */
    public abstract boolean setupVideoCapturer(AVChatVideoCapturer capturer);

}
