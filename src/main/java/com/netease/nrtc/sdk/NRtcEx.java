package com.netease.nrtc.sdk;

import android.content.Context;
import android.opengl.EGLContext;

import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

/**
 * Extends NRtc with EGL, external audio, mixing, recording and network probe calls. The probe
 * helpers are static and need no engine instance.
 */
public abstract class NRtcEx extends NRtc {

    /**
     * 启动网络探测
     */
    public static String startNetDetect(Context context, String detectKey, int detectTypeSet, NRtcNetDetectCallback callback) {
        // Probes the net-detect server given to NRtc, else the default server address. A
        // detectTypeSet of -1 passes 0 as the argument before it, and any other value passes 5.
        // detectTypeSet itself is forwarded unchanged.
        return INetDetectEngine.startNetDetect(context, detectKey,
                null, detectTypeSet == -1 ? 0 : 5, detectTypeSet,
                new IRtcNetDetectHandler() {
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        // Without a callback the probe still runs, but its results are dropped.
                        if (callback != null) {
                            // Flattens the result into separate loss and round-trip fields, plus
                            // uuid and detailInfo.
                            callback.onNetDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin
                                    , result.rttAvg, result.rttMdev, result.detailInfo);
                        }
                    }
                });
    }

    /**
     * Same as the overload above, except that a non-empty serverAddress replaces the given or
     * default address. The same -1 rule applies to detectTypeSet.
     */
    public static String startNetDetect(Context context, String detectKey, String serverAddress, int detectTypeSet, NRtcNetDetectCallback callback) {
        return INetDetectEngine.startNetDetect(context, detectKey,
                serverAddress, detectTypeSet == -1 ? 0 : 5, detectTypeSet,
                new IRtcNetDetectHandler() {
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        // Again, a null callback leaves the probe running with its results
                        // dropped.
                        if (callback != null) {
                            callback.onNetDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin
                                    , result.rttAvg, result.rttMdev, result.detailInfo);
                        }
                    }
                });
    }

    /**
     * Stops the probe that was started with the same detectKey.
     */
    public static void stopNetDetect(String detectKey) {
        INetDetectEngine.stopNetDetect(detectKey);
    }

    /**
     * 更新共享的 OpenGL Context
     *
     * @param shared_context 新的OpenGL Context
     */
    public abstract int updateSharedEGLContext(EGLContext shared_context);

    /**
     * 更新共享的 OpenGL Context
     *
     * @param shared_context 新的OpenGL Context
     */
    public abstract int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext shared_context);

    /**
     * 设置外部音频源
     *
     * @param enable   true-开启，false-关闭
     */
    public abstract int setExternalAudioSource(boolean enable);

    /**
     * 混流外部数据
     *
     * @param data         pcm数据
     * @param size         数据长度
     * @param sampleRate   数据采样率
     * @param channelCount 数据通道数
     */
    public abstract int pushExternalAudioMixingStream(byte[] data, int size, int sampleRate, int channelCount);

    /**
     * 外部音频数据输入，参见{@link #setExternalAudioSource}
     *
     * @param data           PCM数据
     * @param size           数据长度
     * @param sampleRate     数据采样率
     * @param channelCount   数据通道数
     * @param bytesPerSample pcm数据类型每个点字节数,如16bit PCM的该值为2
     * @param onlyAudience   数据是否只发给观众
     */
    public abstract int pushExternalAudioData(byte[] data, int size, int sampleRate, int channelCount, int bytesPerSample, boolean onlyAudience);

    /**
     * 开启/关闭外部音频混音
     *
     * @param initMixer      true-启动外部混流模块，false-关闭外部混流模块
     * @param applyPublish   是否应用到发布
     * @param applyAudiencte 是否应用到观众
     */
    public abstract int setExternalAudioMixingStream(boolean initMixer, boolean applyPublish, boolean applyAudiencte);

    /**
     * 启动伴音
     *
     * @param filePath      音频文件路径
     * @param playCount     循环次数
     * @param mixingVolume  伴音音量
     */
    public abstract int startAudioMixing(String filePath, boolean loopback, boolean isOnlyLocalPreview, int playCount, float mixingVolume);

    /**
     * 停止伴音
     */
    public abstract int stopAudioMixing();

    /**
     * 暂停伴音
     */
    public abstract int pauseAudioMixing();

    /**
     * 恢复伴音播放
     */
    public abstract int resumeAudioMixing();

    /**
     * 伴奏跳到指定位置
     *
     * @param ms     跳到指定时间（毫秒）
     */
    public abstract int seekAudioMixing(long ms);

    /**
     * 设置伴音发送音量
     *
     * @param mixingVolume 音频音量
     */
    public abstract int setAudioMixingSendVolume(float mixingVolume);

    /**
     * 设置伴音播放音量
     *
     * @param mixingVolume 音频音量
     */
    public abstract int setAudioMixingPlaybackVolume(float mixingVolume);

    /**
     * 开始采集音频数据的播放
     */
    public abstract int startPlayCapturedAudio();

    /**
     * 停止采集音频数据的播放
     */
    public abstract int stopPlayCapturedAudio();

    /**
     * 设置本地采集音频数据播放的音量，参见{@link #startPlayCapturedAudio}
     *
     * @param volume 音量
     */
    public abstract int setPlayCapturedAudioVolume(float volume);

    /**
     * 设置网络代理信息
     *
     * @param proxy 代理接口
     */
    public abstract void setNetworkProxy(NRtcNetworkProxy proxy);

    /**
     * 获取网络代理信息
     */
    public abstract NRtcNetworkProxy getNetworkProxy();

    /**
     * 开始录制音频文件
     */
    public abstract int startAudioRecording();

    /**
     * 开始录制音频文件
     *
     * @param type 保存文件的类型
     */
    public abstract int startAudioRecording(int type);

    /**
     * 停止录制音频文件
     */
    public abstract int stopAudioRecording();
    /**
     * 截图，获取指定用户的图像
     *
     * @param accountId 截屏对象
     */
    public abstract int takeSnapshot(long accountId);

    /**
     * 开始录制某个用户的音视频
     *
     * @param accountId 录制对象
     */
    public abstract int startAVRecording(long accountId);

    /**
     * 结束录制
     */
    public abstract int stopAVRecording(long accountId);

}
