/*
 * Defines the engine contract and its factories. Every create overload builds a RtcEngineImpl and
 * hands it back typed as this abstract class. Static helpers report missing permissions and fixed
 * build constants. The abstract instance methods, grouped into channel, audio and video calls, are
 * the surface that implementation must provide. Most of them return an int, and the query methods
 * return the matching boolean.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.base.PermissionUtils;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * The real-time media engine: one instance joins one channel at a time.
 */
public abstract class IRtcEngine {
    /**
     * Returned by versionCode and paired with VERSION_NAME. Nothing derives one from the other, so
     * change both together.
     */
    private static final int VERSION_CODE = 470;
    private static final String VERSION_NAME = "4.7.0";

    /**
     * The full factory: every argument, including enableVideo and logLevel, goes straight to the
     * constructor, and any construction failure propagates as the declared Exception.
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, boolean enableVideo,
                                    int logLevel, String logDir, RtcServerAddresses addresses) throws Exception {
        return new RtcEngineImpl(context, appKey, handler, enableVideo, logLevel, logDir, addresses);
    }

    /**
     * The AV-chat engine, video capable; compatible mode keeps to the default audio codec.
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, boolean compatibleMode,
                                    String logDir, RtcServerAddresses addresses) throws Exception {
        // This is a static flag, so it outlives this call. The other create overloads never reset
        // it, so a later engine made through them sees whatever value this one last wrote. It is
        // written before the constructor runs.
        CallStatsKeys.forceDefaultAudioCodec = compatibleMode;
        // Fixes video on and log level 3, leaving logDir and addresses to the caller.
        return new RtcEngineImpl(context, appKey, handler, true, 3, logDir, addresses);
    }

    /**
     * An audio engine for real-time sessions.
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, String logDir,
                                    RtcServerAddresses addresses) throws Exception {
        // Same as the overload above but with video off. It leaves forceDefaultAudioCodec at
        // whatever value it already holds.
        return new RtcEngineImpl(context, appKey, handler, false, 3, logDir, addresses);
    }

    /**
     * Static, so it can run before any engine exists. The list comes straight from PermissionUtils
     * with no filtering here.
     */
    public static List<String> checkPermission(Context context) {
        return PermissionUtils.getMissingPermissions(context);
    }

    public static int versionCode() {
        return VERSION_CODE;
    }

    public static String versionName() {
        return VERSION_NAME;
    }

    /**
     * These build queries return literals written into this class, so they describe the class
     * itself, not the running engine or server.
     */
    public static String buildRevision() {
        return "0";
    }

    public static String buildDate() {
        return "";
    }

    public static String buildType() {
        return "release";
    }

    public static String buildHost() {
        return "";
    }

    public static String serverEnv() {
        return "online";
    }

    public static String buildBranch() {
        return "master";
    }

    // channel
    public abstract int joinChannel(RtcConfig config, long startElapsedMs);

    public abstract int leaveChannel();

    public abstract int dispose();

    public abstract void setParameters(RtcParameters parameters);

    /**
     * Takes an RtcParameters request and returns an RtcParameters, mirroring setParameters, so
     * reads and writes share one type.
     */
    public abstract RtcParameters getParameters(RtcParameters request);

    public abstract int setChannelProfile(int profile);

    public abstract int setRole(int role);

    public abstract int getRole();

    /**
     * One call sets both flags, but three getters read them back: publish video, subscribe video
     * and subscribe audio.
     */
    public abstract int setAutoPublish(boolean autoPublish, boolean autoSubscribe);

    public abstract boolean isAutoPublishVideo();

    public abstract boolean isAutoSubscribeVideo();

    public abstract boolean isAutoSubscribeAudio();

    public abstract int publishVideo();

    public abstract int unpublishVideo();

    /**
     * Video is subscribed per uid, while audio is subscribed as a whole through
     * subscribeActiveAudio.
     */
    public abstract int subscribeVideo(long uid);

    public abstract int unsubscribeVideo(long uid);

    public abstract int subscribeActiveAudio();

    public abstract int unsubscribeActiveAudio();

    public abstract void setAsMainArea(long uid, IRtcRoomServerHandler handler);

    // audio
    public abstract int muteLocalAudioStream(boolean mute);

    public abstract boolean localAudioStreamMuted();

    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract int setMicrophoneMute(boolean mute);

    public abstract boolean isMicrophoneMute();

    public abstract int setSpeakerphoneOn(boolean on);

    public abstract boolean isSpeakerphoneOn();

    public abstract void selectAudioDevice(int device);

    public abstract int setExternalAudioSource(boolean enable);

    /**
     * Each push carries its own format fields alongside the data; setExternalAudioSource is the
     * separate switch for this input path.
     */
    public abstract int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels,
                                              int bytesPerSample, boolean blocking);

    public abstract int setExternalAudioMixingStream(boolean enable, boolean playback, boolean replace);

    public abstract int pushExternalAudioMixingStream(byte[] data, int samples, int sampleRate, int channels);

    public abstract int startAudioMixing(String file, boolean loop, boolean replace, int cycles, float volume);

    public abstract int stopAudioMixing();

    public abstract int pauseAudioMixing();

    public abstract int resumeAudioMixing();

    public abstract int seekAudioMixing(long timeMs);

    public abstract int setAudioMixingSendVolume(float volume);

    public abstract int setAudioMixingPlaybackVolume(float volume);

    public abstract void preloadAudioEffect(int effectId, String file);

    public abstract int playAudioEffect(int effectId, int loopCount, boolean sendToRemote, float volume);

    public abstract int stopPlayAudioEffect(int effectId);

    public abstract int startPlayCapturedAudio();

    public abstract int stopPlayCapturedAudio();

    public abstract int setPlayCapturedAudioVolume(float volume);

    public abstract int startAudioRecording();

    public abstract int startAudioRecording(int type);

    public abstract int stopAudioRecording();

    // video
    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int startVideoPreview();

    public abstract int stopVideoPreview();

    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    public abstract int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean mirror);

    public abstract int setupRemoteVideoRenderer(IVideoRender render, long uid, int scalingType, boolean mirror);

    public abstract int muteLocalVideoStream(boolean mute);

    public abstract boolean localVideoStreamMuted();

    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean remoteVideoStreamMuted(long uid);

    public abstract int setVideoQualityStrategy(int strategy);

    public abstract int takeSnapshot(long uid);

    public abstract int startAVRecording(long uid);

    public abstract int stopAVRecording(long uid);

    /**
     * The two overloads accept either an EGL14 context from android.opengl or an EGL10 one from
     * javax.microedition.khronos, so callers pass whichever GL API their renderer uses.
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext context);

    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext context);
}
