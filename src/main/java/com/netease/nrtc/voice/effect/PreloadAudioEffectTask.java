/*
 * Decodes one audio file into an AudioEffectModel when run on the loader's handler thread. run
 * checks for cancellation and opens the file. It then rejects clips longer than ten seconds, clips
 * with non-positive parameters and clips whose sample rate is outside the accepted set. Otherwise
 * it sizes the model and decodes frame by frame until the decoder stops or cancel is set. Every
 * path ends in finish, which releases the decoder and reports a status to the callback.
 */
package com.netease.nrtc.voice.effect;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.voice.codec.AudioFileDecoder;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 预加载音效
 */
public class PreloadAudioEffectTask implements Runnable {

    /**
     * Written by cancel and polled by run's loop, which may be on different threads.
     */
    private volatile boolean canceled = false;

    private PreloadCallback callback;

    private AudioEffectModel model;

    private int id;

    private String path;

    private AudioFileDecoder decoder;

    PreloadAudioEffectTask(int id, String path, PreloadCallback callback) {
        this.id = id;
        this.path = path;
        this.callback = callback;
        decoder = new AudioFileDecoder();
    }

    /**
     * Runs on every exit path of run, releasing the decoder before reporting.
     */
    private void finish(int state) {
        decoder.release();
        if (callback != null) {
            callback.onPreloadFinished(this, state);
        }
    }

    private void createModel(int sampleRate, int channel, long durationUs) {
        model = new AudioEffectModel(sampleRate, channel, durationUs);
    }

    private boolean isUnsupportedSampleRate(int sampleRate) {
        return sampleRate != 8000
                && sampleRate != 16000
                && sampleRate != 32000
                && sampleRate != 44100
                && sampleRate != 48000;
    }

    /**
     * The decoder's own result decides whether the loop continues; any output from this step is
     * copied into the model first.
     */
    private boolean decodeStep() {
        boolean result = decoder.decodeFrame();
        boolean hasOutput = decoder.isOutputReady();
        if (hasOutput) {
            drainOutput();
        }
        return result;
    }


    private void drainOutput() {
        ByteBuffer buffer = decoder.getOutputBuffer();
        ((Buffer) buffer).flip();
        model.appendData(buffer);
    }

    @Override
    public void run() {
        if (canceled) {
            finish(3204);
            return;
        }
        if (!decoder.initBlock(new File(path))) {
            finish(3204);
            return;
        }
        int sampleRate = decoder.getSampleRate();
        int channelCount = decoder.getChannelCount();
        long durationUs = decoder.getDurationUs();

        // The limit is 10,000,000 us; this check runs before the positivity check below.
        if (durationUs > 10 * 1000 * 1000) {
            Trace.info("PreloadAudioEffectTask", "preload audio too long , id = " + id + ", duration = " + durationUs + " ms");
            finish(3203);
            return;
        }

        if (sampleRate <= 0 || channelCount <= 0 || durationUs <= 0) {
            Trace.error("PreloadAudioEffectTask", "preload audio err , id = " + id + " , sampleRate = " + sampleRate + ", channelCount = " + channelCount + ", duration = " + durationUs);
            finish(3204);
            return;
        }

        if (isUnsupportedSampleRate(sampleRate)) {
            Trace.error("PreloadAudioEffectTask", "preload audio un support sample rate , id = " + id + " , sampleRate = " + sampleRate);
            finish(3204);
            return;
        }
        createModel(sampleRate, channelCount, durationUs);

        // 解码直到结束或被取消
        while (!canceled && decodeStep()) {

        }
        // 3201 requires the decoder to have reached end of stream; stopping early through cancel
        // or a failed step yields 3204.
        finish(decoder.isOutputEos() ? 3201 : 3204);
    }

    interface PreloadCallback {
        void onPreloadFinished(PreloadAudioEffectTask task, int state);
    }

    public int getId() {
        return id;
    }

    public AudioEffectModel getModel() {
        return model;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getPath() {
        return path;
    }

    public void cancel() {
        this.canceled = true;
    }
}
