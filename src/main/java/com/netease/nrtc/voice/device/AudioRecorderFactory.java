/*
 * Chooses the recorder implementation: when the caller pushes its own audio it returns
 * LegacyAudioRecorder, built without the Context; otherwise DefaultAudioRecorder for device
 * capture.
 */
package com.netease.nrtc.voice.device;

import android.content.Context;

import com.netease.nrtc.voice.device.recorder.DefaultAudioRecorder;
import com.netease.nrtc.voice.device.recorder.LegacyAudioRecorder;

/**
 * Android麦克风工厂
 */
public class AudioRecorderFactory {

    /**
     * @param externalAudioSource 是否外部音频源
     */
    public static AudioRecorder create(final Context context, AudioRecorder.PcmCallback pcmCallback, AudioRecorder.AudioRecorderListener listener, boolean externalAudioSource) {
        if (externalAudioSource) {
            return new LegacyAudioRecorder(pcmCallback, listener);
        } else {
            return new DefaultAudioRecorder(context, pcmCallback, listener);
        }

    }
}
