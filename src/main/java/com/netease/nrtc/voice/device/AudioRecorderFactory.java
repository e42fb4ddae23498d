package com.netease.nrtc.voice.device;

import android.content.Context;

import com.netease.nrtc.voice.device.recorder.DefaultAudioRecorder;
import com.netease.nrtc.voice.device.recorder.LegacyAudioRecorder;

/**
 * Android麦克风工厂
 */
public class AudioRecorderFactory {

    /**
     * @param useLegaMic 是否使用传统方式
     */
    public static AudioRecorder create(final Context context, AudioRecorder.PcmCallback pcmCallback, AudioRecorder.AudioRecorderListener listener, boolean useLegaMic) {
        // The legacy recorder is built without a Context; only the default recorder receives it.
        if (useLegaMic) {
            return new LegacyAudioRecorder(pcmCallback, listener);
        } else {
            return new DefaultAudioRecorder(context, pcmCallback, listener);
        }

    }
}
