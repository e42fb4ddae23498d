package com.netease.nrtc.voice;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.nio.ByteBuffer;

/**
 * JNI side of the voice engine: one native engine held by a count. acquire(true) builds it,
 * acquire(false) holds one that exists, and the release that brings the count to 0 disposes it.
 * Every other method needs a hold and acts on the native engine in {@link #handle}.
 */
public class VoiceEngineNative {

    private final AudioNativeCallback callback;

    @CalledByNative
    private long handle;

    private int holds;

    public VoiceEngineNative(AudioNativeCallback callback) {
        this.callback = callback;
    }

    public synchronized boolean acquire(boolean create) {
        if (handle == 0) {
            if (!create) {
                return false;
            }
            handle = nativeCreate(callback);
            if (handle == 0) {
                return false;
            }
        }
        holds++;
        return true;
    }

    public void release() {
        long disposed = 0;
        synchronized (this) {
            if (holds == 0) {
                return;
            }
            if (--holds == 0) {
                disposed = handle;
                handle = 0;
            }
        }
        if (disposed != 0) {
            nativeDispose(disposed);
        }
    }

    private static native long nativeCreate(AudioNativeCallback callback);

    private static native void nativeDispose(long handle);

    public native void applyConfig(int codec, int sampleRate, int frameSize, int bitrate, int channels, int complexity,
                                   boolean fec, boolean dtx, int packetLoss, int redundancy, int mode);

    public native boolean isRunning();

    public native int startSend();

    public native int stopSend();

    public native int getAudioSource(boolean auxiliaryStream);

    public native void setCachePath(String path);

    public native int setFrameRate(int frameRate);

    public native void setCaptureGain(float gain);

    public native void onInputDeviceChanged(int oldDevType, boolean typeChanged);

    public native int getSampleRate();

    public native int getChannelCount();

    public native int setProfile(int profile);

    public native int configureCapture(int sampleRate, int channels, boolean agcOn, float agcMaxGain);

    public native int setEffectLoader(AudioEffectLoader loader);

    public native int startAudioMixing(String path, boolean loop, boolean replace, int cycles, float volume);

    public native int stopAudioMixing();

    public native int setMixingProgress(long progressMs);

    public native int pauseAudioMixing();

    public native int resumeAudioMixing();

    public native int setAudioMixingSendVolume(float volume);

    public native int setAudioMixingPlaybackVolume(float volume);

    public native boolean setAudioMixingPosition(long positionMs, long duration);

    public native void setPlaybackVolume(float volume);

    public native void setPlaybackMute(boolean mute);

    public native int enableAudioProcessing(boolean agc, boolean ans);

    public native int sendRawFrame(byte[] buffer, int len, int sampleRate, int channels);

    public native boolean isAudioProcessing();

    public native AudioConfigStats getConfigStats();

    public native int getAudioDeviceState(int deviceType);

    public native AudioStats getAudioStats();

    public native ApmStats getApmStats();

    public native int startRecording();

    public native int stopRecording();

    public native int setRecordGain(float gain);

    public native int enableDenoise();

    public native void enableEarback();

    public native void disableEarback();

    /** Plays the effect once. */
    public int startAudioEffect(long soundId) {
        return startAudioEffect(soundId, 1);
    }

    /** Plays the effect loopCount times (at least once); its end event follows the last. */
    public native int startAudioEffect(long soundId, int loopCount);

    public native int stopAudioEffect(long soundId);

    public native int pauseAudioEffect(long soundId);

    public native void resumeAudioEffect(long soundId);

    public native void releaseAudioEffect(long soundId);

    public native int setAudioEffectPosition(long soundId);

    public native boolean setEffectEnabled(long soundId, boolean on);

    public native boolean isAudioEffectPlaying(long soundId);

    public native int setVoiceProcessing(boolean on);

    public native int setCaptureDevice(int devType);

    public native int getSpeakerLevels(long[] ids);

    public native int setRecordVolume(int volume);

    public native int setSpeakerVolume(int volume);

    public native void setEchoCancel(boolean on);

    public native int setVad(boolean on);

    public native int setVolumeLevel(int level);

    public native int setNoiseSuppression(int mode);

    public native int setAutoGain(boolean on);

    public native int setAgcLevel(int level);

    public native int setEchoLevel(int level);

    public native int startLoopback();

    public native boolean stopLoopback();

    /**
     * @param bytes length of the frame in bytes
     */
    public native int pushAudioFrame(ByteBuffer frame, int bytes, int time, int channels, int sampleRate, int flag);
}
