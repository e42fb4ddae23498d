package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.audio.AudioFrame;

/**
 * Events of the voice engine, its recorder and its effect loader; the engine class implements it.
 */
public interface AudioEffectListener {

    void onReportSpeaker(int count, long[] ids, int[] levels, int totalLevel);

    /**
     * 1 opening, 2 error, 3 warning, 4 closed, 5 reset.
     */
    void onAudioDeviceEvent(int event, String desc);

    void onAudioMixingProgress(AudioMixing mixing);

    void onAudioMixingEvent(int event);

    void onAudioEffectPlayEvent(int soundId, int event);

    /**
     * False drops the captured frame.
     */
    boolean onAudioFrameFilter(AudioFrame frame);

    /**
     * 3201 loaded, 3202 too many effects, 3203 too long, 3204 failed.
     */
    void onAudioEffectPreloadResult(int id, int status);
}
