/*
 * Acts as the recorder for audio that the caller pushes in rather than captures. pushExternalFrame
 * copies each frame into a reused buffer, zeroed while the microphone is muted, and hands it
 * straight to the PcmCallback. The recording flag, set by start and cleared by stopRecording,
 * decides whether pushes are accepted. read returns a copy of the last pushed frame, and the
 * methods that touch buffer are synchronized so a read never sees a half-copied frame.
 */
package com.netease.nrtc.voice.device.recorder;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioRecorder;

import java.util.Arrays;

/**
 * Recorder of an external audio source: no microphone, the frames pushed in are passed on as
 * captured (silence while the microphone is muted).
 */
public class LegacyAudioRecorder extends AudioRecorder {

    private final PcmCallback callback;
    private final AudioRecorderListener listener;
    private volatile boolean recording;
    private byte[] buffer = new byte[0];

    public LegacyAudioRecorder(PcmCallback callback, AudioRecorderListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public void start() {
        recording = true;
    }

    @Override
    public boolean init(int sampleRate, int channels, int bufferSizeInBytes) {
        return true;
    }

    @Override
    public synchronized int read(byte[] audioData, int offsetInBytes, int sizeInBytes, int pcmTimeStamp, int sampleRate, boolean pcmChanged) {
        // At most the last frame's length is copied. Before any push the buffer is empty, so read
        // returns 0.
        int n = Math.min(sizeInBytes, buffer.length);
        System.arraycopy(buffer, 0, audioData, offsetInBytes, n);
        return n;
    }

    @Override
    public boolean startRecording(int source, int sampleRate, int channels) {
        Trace.info("LegacyAudioRecorder", "start external source, rate:" + sampleRate + ", channels:" + channels);
        start();
        if (listener != null) {
            listener.onStarted();
        }
        return true;
    }

    @Override
    public void stopRecording() {
        // onStopped fires only when recording actually ends, so repeated stops notify once.
        if (recording) {
            recording = false;
            if (listener != null) {
                listener.onStopped();
            }
        }
    }

    @Override
    public synchronized int pushExternalFrame(byte[] data, int offset, int length, int sampleRate, int channels, boolean auxiliaryStream) {
        if (!recording) {
            // Frames pushed before startRecording or after stopRecording are refused with a
            // negative code and never reach the callback.
            return -500;
        }
        // The buffer is reallocated only when the frame length changes, for example from 960 to
        // 1920 bytes; frames of equal size reuse it.
        if (buffer.length != length) {
            buffer = new byte[length];
        }
        if (microphoneMute) {
            Arrays.fill(buffer, (byte) 0);
        } else {
            System.arraycopy(data, offset, buffer, 0, length);
        }
        return callback.onAudioData(buffer, length, sampleRate, channels, System.nanoTime());
    }
}
