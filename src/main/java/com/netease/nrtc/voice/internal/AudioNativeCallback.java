package com.netease.nrtc.voice.internal;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

/**
 * Native 音频数据回调接口
 */
@CalledByNative
public interface AudioNativeCallback {

    /**
     * native 层 本地音频插入数据
     *
     * @param uid 用户id
     * @return 请求是正常则返回 音频对象
     */
    @CalledByNative
    WrappedNativeAudioFrame onGetAudioFrame(long uid, int index);

    /**
     * native 层 本地音频数据
     * @param frame 音频数据
     * @return 送入的数据结果
     */
    @CalledByNative
    int onSendAudioFrame(long sessionId, WrappedNativeAudioFrame frame);

    /**
     * 报告当前说话音量信息
     *
     * @param totalVolume 混音后的音量
     * @param userIds     用户id
     * @param volumes     音量
     * @param speakerCount 成员个数
     */
    @CalledByNative
    void onReportSpeaker(int speakerCount, long[] userIds, int[] volumes, int totalVolume);

    /**
     * Native code finds these methods by name and signature, so renaming one or changing its
     * parameter types breaks the call at run time.
     */
    @CalledByNative
    void onAudioMixingEvent(int event);

    @CalledByNative
    void onAudioMixingProgress(long cur, long total);

    @CalledByNative
    void onAudioEffectPlayEvent(int effectId, int event);
}
