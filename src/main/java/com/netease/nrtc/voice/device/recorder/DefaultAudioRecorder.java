/*
 * Captures 16-bit PCM from the microphone with AudioRecord and delivers 10 ms frames to a
 * PcmCallback from a dedicated thread. startRecording is the entry point: it sizes the buffer,
 * calls init and then start, checks that recording really began, records the source and the
 * AudioManager mode in AudioModes, and notifies the listener. stopRecording clears running, waits
 * for the thread, then stops and releases the AudioRecord. The running flag, shared by the caller
 * and the capture thread, is what ends the loop, and read applies the inherited microphoneMute
 * flag to each frame.
 */
package com.netease.nrtc.voice.device.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.mode.AudioModes;

import java.util.Arrays;

/**
 * Microphone recorder over AudioRecord: a thread reads 10 ms frames and passes them on (silence
 * while the microphone is muted). Pushed frames are refused.
 */
public class DefaultAudioRecorder extends AudioRecorder {

    private static final String TAG = "DefaultAudioRecorder";

    private final Context context;
    private final PcmCallback callback;
    private final AudioRecorderListener listener;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running;
    /**
     * This default is used until startRecording replaces it, and init always uses the current
     * value.
     */
    private int source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int sampleRate;
    private int channels;

    public DefaultAudioRecorder(Context context, PcmCallback callback, AudioRecorderListener listener) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public boolean init(int sampleRate, int channels, int bufferSizeInBytes) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        try {
            // For some bad arguments the constructor throws, and for others it returns an object
            // that is not STATE_INITIALIZED. Both paths leave audioRecord null and return false.
            audioRecord = new AudioRecord(source, sampleRate,
                    channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        } catch (RuntimeException e) {
            Trace.error(TAG, "create AudioRecord failed: " + e.getMessage());
            audioRecord = null;
            return false;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        audioRecord.startRecording();
        running = true;
        // This is the number of bytes in 10 ms of 16-bit PCM. At 48000 Hz stereo it is
        // 48000/100*2*2 = 1920.
        final int frameBytes = sampleRate / 100 * channels * 2;
        thread = new Thread(() -> {
            byte[] frame = new byte[frameBytes];
            // Frames go on at the rate they hold, also where read returns at once instead of blocking.
            long start = System.nanoTime(), bytes = 0;
            while (running) {
                // The frame goes through this class's read so that muting applies. A negative
                // result is an AudioRecord error code; it is reported and ends the thread.
                int n = read(frame, 0, frameBytes, 0, sampleRate, false);
                if (n < 0) {
                    if (listener != null) {
                        listener.onError("AudioRecord read error: " + n);
                    }
                    break;
                }
                if (n > 0) {
                    callback.onAudioData(frame, n, sampleRate, channels, System.nanoTime());
                    bytes += n;
                    // ahead is how many milliseconds the delivered audio leads wall time since
                    // start. After 100 frames of 1920 bytes at 48000 Hz stereo, bytes covers 1000
                    // ms, so if only 990 ms have passed the thread sleeps 10 ms. When reads block
                    // normally, ahead is at or below 0 and the sleep is 0.
                    long ahead = (start + bytes * 1_000_000_000L / (sampleRate * channels * 2) - System.nanoTime()) / 1_000_000;
                    try {
                        Thread.sleep(Math.max(ahead, 0));
                    } catch (InterruptedException e) {
                        // An interrupt ends capture without an onError report.
                        break;
                    }
                }
            }
        }, "audio_record");
        thread.start();
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes, int pcmTimeStamp, int sampleRate, boolean pcmChanged) {
        int n = audioRecord.read(audioData, offsetInBytes, sizeInBytes);
        // Only the bytes just read are zeroed, so frame size and timing stay unchanged and
        // consumers get silence rather than a gap.
        if (n > 0 && microphoneMute) {
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + n, (byte) 0);
        }
        return n;
    }

    @Override
    public synchronized boolean startRecording(int source, int sampleRate, int channels) {
        // A call made while capture is already running returns true and does not change the source
        // or format.
        if (running) {
            return true;
        }
        this.source = source;
        int min = AudioRecord.getMinBufferSize(sampleRate,
                channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four 10 ms frames. At 16000 Hz mono that is 320*4 = 1280
        // bytes, which is used whenever the platform minimum is smaller.
        if (!init(sampleRate, channels, Math.max(min, sampleRate / 100 * channels * 2 * 4))) {
            if (listener != null) {
                listener.onError("AudioRecord init failed, source:" + source + ", rate:" + sampleRate);
            }
            return false;
        }
        start();
        // startRecording can fail without throwing and leave the state not RECORDING.
        // stopRecording then ends the thread that start already launched and releases the recorder
        // before the error is reported.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            stopRecording();
            if (listener != null) {
                listener.onError("AudioRecord start failed");
            }
            return false;
        }
        // AudioModes is written only after capture is confirmed, so a failed start leaves -1 or
        // the previous values in place.
        AudioModes.setCaptureMode(source);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            AudioModes.setPlayMode(am.getMode());
        }
        Trace.info(TAG, "start recording, source:" + source + ", rate:" + sampleRate + ", channels:" + channels);
        if (listener != null) {
            listener.onStarted();
        }
        return true;
    }

    @Override
    public synchronized void stopRecording() {
        // The method returns early when the recorder was never initialised or is already stopped,
        // so a repeated call does nothing and onStopped fires once per recorder.
        if (audioRecord == null) {
            return;
        }
        running = false;
        if (thread != null) {
            try {
                // The thread is waited for, up to 2 s, so that its last read finishes before stop
                // and release run.
                thread.join(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        try {
            // stop throws IllegalStateException when the recorder's state does not allow stopping.
            // The error is logged and release still runs.
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Trace.error(TAG, "stop AudioRecord failed: " + e.getMessage());
        }
        audioRecord.release();
        audioRecord = null;
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public int pushExternalFrame(byte[] data, int offset, int length, int sampleRate, int channels, boolean auxiliaryStream) {
        // This recorder refuses every external frame with a fixed negative code.
        return -700;
    }
}
