package com.netease.nrtc.voice.frame;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.sdk.audio.AudioFrame;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Wraps an AudioFrame plus a timestamp so native code can fill or read audio frames through plain
 * getters and setters, and reuses instances through a static pool. obtain takes a pooled instance
 * when one is still reachable, otherwise allocates, and resets the frame either way; recycle puts
 * it back.
 */
@CalledByNative
public class WrappedNativeAudioFrame {

    private final AudioFrame audioFrame;

    private long timeStamp;

    /**
     * Bounded at ten; soft references let the garbage collector reclaim idle pooled frames under
     * memory pressure.
     */
    private static ArrayBlockingQueue<SoftReference<WrappedNativeAudioFrame>> framePool = new ArrayBlockingQueue<>(10);

    private WrappedNativeAudioFrame() {
        audioFrame = new AudioFrame();
    }

    private void resetFrame() {
        audioFrame.reset();
    }

    @CalledByNative
    public static WrappedNativeAudioFrame obtain() {
        SoftReference<WrappedNativeAudioFrame> softFrame = framePool.poll();
        // Null here means the pool was empty or the referent was collected.
        WrappedNativeAudioFrame frame = softFrame != null ? softFrame.get() : null;
        if (frame == null) {
            frame = new WrappedNativeAudioFrame();
        }
        // Only the AudioFrame is reset; timeStamp keeps its last value until setTimeStamp is
        // called.
        frame.resetFrame();
        return frame;
    }

    @CalledByNative
    public ByteBuffer getData() {
        return audioFrame.getData();
    }

    @CalledByNative
    public int getNumChannels() {
        return audioFrame.getChannels();
    }

    @CalledByNative
    public int getSampleRateHz() {
        return audioFrame.getSamplesPerSec();
    }

    @CalledByNative
    public int getSamplesPerChannel() {
        return audioFrame.getSamplesPerChannel();
    }

    @CalledByNative
    public long getTimeStamp() {
        return timeStamp;
    }

    @CalledByNative
    public void recycle() {
        // offer returns false when ten frames are already pooled, and the frame is then left to
        // the collector.
        framePool.offer(new SoftReference<>(this));
    }

    @CalledByNative
    public void setNumChannels(int num) {
        audioFrame.setChannels(num);
    }

    @CalledByNative
    public void setSampleRateHz(int sampleRate) {
        audioFrame.setSamplesPerSec(sampleRate);
    }

    @CalledByNative
    public void setSamplesPerChannel(int samplesPerChannel) {
        audioFrame.setSamplesPerChannel(samplesPerChannel);
    }

    @CalledByNative
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
