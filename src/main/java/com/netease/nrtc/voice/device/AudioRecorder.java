/*
 * Abstract capture device whose subclasses implement init, start, startRecording, stopRecording,
 * read and external-frame pushing. Results go out through PcmCallback and status through
 * AudioRecorderListener. Mute state is one static volatile flag shared by every instance.
 */
package com.netease.nrtc.voice.device;

import com.netease.nrtc.base.Trace;

public abstract class AudioRecorder {

    protected static volatile boolean microphoneMute = false;

    public abstract void start();

    public abstract boolean init(int sampleRate, int channels, int bufferSizeInBytes);

    public abstract int read(byte[] audioData, int offsetInBytes, int sizeInBytes, int pcmTimeStamp, int sampleRate, boolean pcmChanged);

    /**
     * @param source MediaRecorder.AudioSource, 7 = VOICE_COMMUNICATION
     */
    public abstract boolean startRecording(int source, int sampleRate, int channels);

    public abstract void stopRecording();

    /**
     * Feeds a pushed frame (external audio source) as if captured; 0 when taken.
     */
    public abstract int pushExternalFrame(byte[] data, int offset, int length, int sampleRate, int channels, boolean auxiliaryStream);

    /**
     * Only stores the flag and always returns 0; the field is protected so subclasses can read it.
     */
    public static int setMicrophoneMute(boolean on) {
        Trace.info("IAudioRecorder", "setMicrophoneMute(" + on + ")");
        microphoneMute = on;
        return 0;
    }

    public static boolean isMicrophoneMuted() {
        return microphoneMute;
    }

    public interface PcmCallback {
        int onAudioData(byte[] data, int length, int sampleRate, int channels, long timestampNs);
    }

    public interface AudioRecorderListener {
        public void onStarted();

        public void onStopped();

        public void onReset();

        public void onWarning(String warningMsg);

        public void onError(String errorMsg);
    }
}
