/*
 * Wraps one native media engine handle and gates every native call on three lifecycle flags, so
 * callers get a failure code, false, null or an empty stats object instead of reaching native code
 * in the wrong state. The order is init, login, logout, dispose: init creates the handle and
 * acquires Trace, login opens a session, and logout runs the native logout only once per login.
 * dispose frees the handle only when not logged in; otherwise it starts a background checker that
 * retries dispose every 50 ms, with a 2000 ms timeout. All flags and the handle are shared under
 * one lock, apart from the lock-free send and receive paths.
 */
package com.netease.nrtc.internal;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.reporter.quality.QualityReporter;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.stats.RTCStats;
import com.netease.nrtc.stats.RemoteClientStats;
import com.netease.nrtc.stats.VideoJitterStats;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every method that reaches native code with engineHandle takes lock, except sendAudio, sendVideo
 * and getAudio. Those three read only the atomic logined flag, so they do not wait behind slow
 * calls such as reportNetStats.
 */
public class NEMediaEngine {

    /**
     * Native engine pointer, 0 when no engine exists; it is set by createEngine and reset to 0 by
     * dispose right after nativeDispose. Methods check initialized or logined rather than this
     * value.
     */
    private long engineHandle;
    /**
     * Read and written only inside lock; true from a successful init until a dispose that runs
     * while not logged in.
     */
    private boolean initialized = false;
    private NEMediaEngineSink sink;
    /**
     * Atomic so the lock-free media paths can read it; set to the native login result, and lowered
     * only through setLoginState or init.
     */
    private AtomicBoolean logined = new AtomicBoolean(false);
    /**
     * Set on every login attempt, even a failed one, and cleared by logout; it gates
     * getSessionInfo and relogin rather than logined.
     */
    private AtomicBoolean sessionActive = new AtomicBoolean(false);
    /**
     * Stops a second nativeLogout for the same login, because logout leaves logined true; init and
     * login reset it.
     */
    private AtomicBoolean loggedOut = new AtomicBoolean(false);
    private final Object lock = new Object();
    /**
     * Non-null while a dispose checker thread is running, which also stops startDisposeChecker
     * from starting a second one.
     */
    private Handler checkHandler;

    public NEMediaEngine(NEMediaEngineSink sink) {
        this.sink = sink;
    }

    /**
     * 获取native库版本
     *
     * @return 版本号
     */
    public static int getVersion() {
        // Static, so it can be read before any engine instance is created or initialized.
        return nativeVersion();
    }

    /**
     * 构造引擎
     *
     * @param engineSink 引擎回调
     * @return 0成功, -1失败
     */
    private int createEngine(NEMediaEngineSink engineSink) {
        // The sink goes to native code, which holds it for callbacks; a returned handle of 0 means
        // creation failed.
        engineHandle = nativeCreate(engineSink);
        return (engineHandle == 0) ? -1 : 0;
    }

    /**
     * 销毁完成前端通知检查定时器
     */
    private void startDisposeChecker() {
        // A dispose called again while an earlier logout is pending finds the handler already set
        // and starts nothing new.
        if (checkHandler == null) {
            Trace.info("NEMediaEngine", "net engine dispose checker start");
            // A dedicated thread runs the polling and timeout tasks on their own looper,
            // independent of whichever thread called dispose.
            HandlerThread checkThread = new HandlerThread("nrtc_check");
            checkThread.start();
            checkHandler = new Handler(checkThread.getLooper());
            //每50ms检查一次
            checkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dispose()) {
                        // Quitting the looper drops the pending 2000 ms timeout task as well, so
                        // onLogoutFinished is not reported twice.
                        checkHandler.getLooper().quit();
                        checkHandler = null;
                    } else {
                        checkHandler.postDelayed(this, 50);
                    }
                }
            }, 50);
            // Fallback after 2000 ms if no poll succeeded: it reports onLogoutFinished to the sink
            // itself, tries dispose one last time and stops the thread, whatever that dispose
            // returns.
            checkHandler.postDelayed(() -> {
                Trace.warn("NEMediaEngine", "net dispose timeout!");
                if (sink != null) {
                    sink.onLogoutFinished();
                }
                dispose();
                checkHandler.getLooper().quit();
                checkHandler = null;
            }, 2000);
        }
    }

    /**
     * Idempotent: a second call only logs and returns true, without creating another engine.
     */
    public boolean init() {
        synchronized (lock) {
            if (!initialized) {
                // Trace is acquired before the engine exists and must be released exactly once,
                // either here on failure or in dispose after nativeDispose.
                Trace.acquire();
                // All three flags are reset so that state left over from an earlier engine does
                // not carry into the new one.
                logined.set(false);
                sessionActive.set(false);
                loggedOut.set(false);
                initialized = createEngine(sink) == 0;
                Trace.info("NEMediaEngine", "net engine init -> " + initialized);
                if (!initialized) {
                    Trace.release(); // release holding
                }
            } else {
                Trace.info("NEMediaEngine", "net engine is already init!");
            }
            return initialized;
        }
    }

    /**
     * Returns true once the engine is gone, including when it was never initialized; it returns
     * false while a logout it started is still pending.
     */
    public boolean dispose() {
        synchronized (lock) {
            if (initialized) {
                // The checker is scheduled before logout is called; its first poll runs 50 ms
                // later and retries this method.
                if (logined.get()) { // 如果已经登录,则先登出之后再销毁
                    startDisposeChecker();
                    logout(0, 0, 0);
                } else {
                    // The handle is zeroed straight after the native free, and initialized is
                    // cleared last, so every later call sees the engine as gone.
                    int code = nativeDispose(engineHandle); // 销毁
                    engineHandle = 0;
                    Trace.info("NEMediaEngine", "dispose result " + code);
                    Trace.release();
                    initialized = false;
                }
            } else {
                Trace.warn("NEMediaEngine", "dispose warning, not initialized!");
            }
            return !initialized;
        }
    }

    /**
     * Ignored before init. Passing false is what lets a pending dispose free the handle on its
     * next poll.
     */
    public void setLoginState(boolean state) {
        synchronized (lock) {
            if (initialized) {
                logined.set(state);
            }
        }
    }

    /**
     * 登录
     *
     * @return 登录结果
     */
    public boolean login(NEMediaEngineConfig config) {
        // Returns the current logined value, so calling it again while logged in returns true
        // without a second native login.
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    Trace.warn("NEMediaEngine", "login warning, already logined!");
                } else {
                    Trace.debug("NEMediaEngine", "login -> " + config.toString());
                    // config must be non-null, because toString is called on it for the debug log.
                    int code = nativeLogin(engineHandle, config);
                    loggedOut.set(false);
                    // Set whether or not the native login succeeded. Example: if nativeLogin
                    // returns -1, logined stays false but sessionActive is true, so relogin and
                    // getSessionInfo still reach native code.
                    sessionActive.set(true);
                    logined.set(code == 0);
                }
            } else {
                Trace.error("NEMediaEngine", "login error, not initialized!");
            }
            return logined.get();
        }
    }

    /**
     * 登出
     *
     * @param encoderFreezeTime 冻结时长
     * @param decoderFreezeTime 间隔
     * @param audioFreezeTime   超时时长
     */
    public void logout(int encoderFreezeTime, int decoderFreezeTime, int audioFreezeTime) {
        // Only the first call after each login reaches nativeLogout; later calls do nothing until
        // the next login resets loggedOut.
        synchronized (lock) {
            if (initialized) {
                if (logined.get()) {
                    if (!loggedOut.get()) {
                        Trace.info("NEMediaEngine", "logout, freeze:" + encoderFreezeTime + ", gap:" + decoderFreezeTime
                                + ", timeout:" + audioFreezeTime);
                        // The return code is ignored, and the flags below are updated even if the
                        // native logout fails.
                        nativeLogout(engineHandle, encoderFreezeTime, decoderFreezeTime, audioFreezeTime);
                        Trace.info("NEMediaEngine", "logout -> OK");
                        // logined stays true here, so the send, subscribe and stats calls still
                        // pass their checks until setLoginState(false) arrives.
                        loggedOut.set(true);
                        sessionActive.set(false);
                    }
                } else {
                    Trace.warn("NEMediaEngine", "logout warning, not logined!");
                    // With no active login, the sink gets onLogoutFinished straight away, on the
                    // caller's thread and while lock is held.
                    if (sink != null) {
                        sink.onLogoutFinished();
                    }
                }
            } else {
                Trace.warn("NEMediaEngine", "logout warning, not initialized!");
            }
        }
    }

    /**
     * 设置网络类型
     *
     * @param type 网络类型
     * @return 设置结果
     */
    public boolean setNetType(int type) {
        // Logged before taking the lock, so the log line appears even if another thread holds the
        // lock.
        Trace.info("NEMediaEngine", "set net type:" + type);
        synchronized (lock) {
            if (initialized) {
                // MediaEnumMapper turns the SDK net type constant into the value the native layer
                // expects.
                int code = nativeSetNetType(engineHandle, MediaEnumMapper.toNative(type));
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set net type error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 发送音频裸数据
     *
     * @param frame 数据帧
     * @return 发送结果
     */
    public boolean sendAudio(WrappedNativeAudioFrame frame) {
        // Lock-free: the check and the native call are not atomic together, so a logout can run
        // between them. A native result of 0 means the frame was accepted.
        return logined.get() && nativeSendAudio(engineHandle, frame) == 0;
    }

    /**
     * 发送视频裸数据
     *
     * @param data 数据帧
     * @param size 帧字节数组大小
     * @param type 帧类型
     * @return 发送结果
     */
    public boolean sendVideo(byte[] data, int size, int type) {
        // size is passed on with data as given, and nothing here checks it against data.length.
        return logined.get() && nativeSendVideo(engineHandle, data, size, type) == 0;
    }

    /**
     * 推流发布视频数据
     *
     * @param profile 视频编码参数
     * @return 返回码, 未登录时为-1
     */
    public int publishVideo(PublishVideoProfile profile) {
        // Returns the raw native code when logged in; -1 is returned only from this not-logged-in
        // branch, which also logs the error code -300000.
        synchronized (lock) {
            if (logined.get()) {
                return nativePublishVideo(engineHandle, profile);
            } else {
                Trace.error("NEMediaEngine", -300000L, "publish video error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 停止发布视频
     *
     * @return 返回码, 未登录时为-1
     */
    public int unpublishVideo() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnpublishVideo(engineHandle);
            } else {
                Trace.error("NEMediaEngine", -300000L, "un publish video error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 订阅视频数据
     *
     * @param uid 用户ID
     * @return 返回码, 未登录时为-1
     */
    public int subscribeVideo(long uid) {
        synchronized (lock) {
            if (logined.get()) {
                // uid goes to native code unchanged; any handling of unknown users happens there.
                return nativeSubscribeVideo(engineHandle, uid);
            } else {
                Trace.error("NEMediaEngine", -300000L, "subscribe video error, not logined! uid = " + uid);
                return -1;
            }
        }
    }

    /**
     * 订阅音频数据
     *
     * @return 返回码, 未登录时为-1
     */
    public int subscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                // Active audio takes no user ID, unlike the video subscribe calls.
                return nativeSubscribeActiveAudio(engineHandle);
            } else {
                Trace.error("NEMediaEngine", -300000L, "subscribe active audio error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 停止订阅视频数据
     *
     * @param uid 用户ID
     * @return 返回码, 未登录时为-1
     */
    public int unsubscribeVideo(long uid) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnsubscribeVideo(engineHandle, uid);
            } else {
                Trace.error("NEMediaEngine", -300000L, "un subscribe video error, not logined! uid = " + uid);
                return -1;
            }
        }
    }

    /**
     * 停止订阅音频数据
     *
     * @return 返回码, 未登录时为-1
     */
    public int unsubscribeActiveAudio() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeUnsubscribeActiveAudio(engineHandle);
            } else {
                Trace.error("NEMediaEngine", -300000L, "un subscribe active audio error, not logined!");
                return -1;
            }
        }
    }

    /**
     * 获取音频数据
     *
     * @param userID 用户ID
     * @return frame, 未登录时为null
     */
    public WrappedNativeAudioFrame getAudio(long userID, int track) {
        // Lock-free like sendAudio; callers must handle the null returned while not logged in.
        if (logined.get()) {
            return nativeGetAudio(engineHandle, userID, track);
        }
        return null;
    }

    /**
     * 通知频道内其他成员, 如 "mute_audio:1"
     *
     * @param msg 通知内容
     * @return 发送结果, 未登录时为false
     */
    public boolean sendNotify(String msg) {
        synchronized (lock) {
            // Short-circuit: without a login the message never reaches native code and false is
            // returned.
            return logined.get() && nativeSendNotify(engineHandle, msg) == 0;
        }
    }

    /**
     * 请求一个视频关键帧
     *
     * @param userID 用户ID
     * @return 请求结果
     */
    public boolean requestKeyFrame(long userID) {
        Trace.info("NEMediaEngine", "request key frame:" + userID);
        synchronized (lock) {
            if (logined.get()) {
                int code = nativeRequestKeyFrame(engineHandle, userID);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "request key frame error, not logined!");
                return false;
            }
        }
    }

    /**
     * 停止视频数据接收
     *
     * @param userID 用户ID
     * @return 操作结果
     */
    public boolean stopVideoReceiving(long userID) {
        Trace.info("NEMediaEngine", "stop video receiving:" + userID);
        synchronized (lock) {
            boolean result = false;
            if (logined.get()) {
                // Receiving is stopped by setting the jitter buffer state to false;
                // startVideoReceiving sets it back to true.
                result = nativeSetVideoJitterState(engineHandle, userID, false) == 0;
                Trace.info("NEMediaEngine", "stop video receiving res:" + result);
            } else {
                Trace.error("NEMediaEngine", "stop video receiving error, not logined!");
            }
            return result;
        }
    }

    /**
     * 启动视频数据接收
     *
     * @param userID 用户ID
     * @return 操作结果
     */
    public boolean startVideoReceiving(long userID) {
        Trace.info("NEMediaEngine", "start video receiving:" + userID);
        synchronized (lock) {
            boolean result = false;
            if (logined.get()) {
                result = nativeSetVideoJitterState(engineHandle, userID, true) == 0;
                Trace.info("NEMediaEngine", "start video receiving res:" + result);
            } else {
                Trace.error("NEMediaEngine", "start video receiving error, not logined!");
            }
            return result;
        }
    }

    /**
     * 重置视频抖动缓冲数据
     *
     * @param userID 用户ID
     */
    public void resetVideoJitter(long userID) {
        Trace.info("NEMediaEngine", "reset video jitter:" + userID);
        synchronized (lock) {
            // Needs only initialized, not logined, and ignores both native codes. The stop runs
            // before the start inside one lock, so no other engine call can run between them.
            if (initialized) {
                nativeSetVideoJitterState(engineHandle, userID, false);
                nativeSetVideoJitterState(engineHandle, userID, true);
            }
        }
    }

    /**
     * 设置实时的视频比特率
     *
     * @param bitrate 新的比特率
     * @return 返回码
     */
    public boolean setVideoRealBitrate(int bitrate) {
        synchronized (lock) {
            if (initialized) {
                // The int bitrate is widened to the long that the native method takes.
                int code = nativeSetVideoRealBitrate(engineHandle, bitrate);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set video real bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置视频最大和最小码率
     *
     * @param maxRate 最大码率
     * @param minRate 最小码率
     * @return 返回码
     */
    public boolean setVideoBitrateThreshold(int maxRate, int minRate) {
        // Logged in kbps, which matches how the native layer reads maxRate and minRate.
        Trace.info("NEMediaEngine", "set video bitrate threshold, max:" + maxRate + " kbps, min:" + minRate + " kbps");
        synchronized (lock) {
            if (initialized) {
                int code = nativeSetVideoBitrateThreshold(engineHandle, maxRate, minRate);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set video bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置音频最大和最小码率,以及rtt阈值
     *
     * @param maxRate   最大码率
     * @param minRate   最小码率
     * @param rttMax    rtt阈值上限
     * @param rttMin    rtt阈值下限
     * @return 返回码
     */
    public boolean setAudioBitrateRttThreshold(int maxRate, int minRate, int rttMax, int rttMin) {
        Trace.info("NEMediaEngine", "set audio bitrate threshold and rtt, max:" + maxRate
            + " kbps, min:" + minRate + " kbps, rtt_max:" + rttMax + ", rtt_min:"+rttMin);
        synchronized (lock) {
            if (initialized) {
                // Passes all four thresholds in one native call, so the bitrate range and RTT
                // range change together.
                int code = nativeSetAudioBitrateRttThreshold(engineHandle, maxRate, minRate, rttMax, rttMin);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set audio bitrate and rtt error, not initialized!");
                return false;
            }
        }
    }

    /**
     * C++库内部qos参数设置
     *
     * @param videoAdaptiveMode 视频编码模式
     * @param videoEncodeCode 视频编码器选择
     * @param lowerNetType 网络类型
     * @param audioQosMode 音频profile
     * @param audioFullBandwidth 音频是否全频带
     * @param videoStrategyType 视频码率模式
     * @param offVideoThreshold 关闭视频参数
     * @param enableOfflineMode 最低保音频模式
     * @param audioMixMode 音乐qos回退, 开启时音频profile取0
     * @param arqMode ARQ模式
     * @return 返回码
     */
    public boolean setQosParams(int videoAdaptiveMode, int videoEncodeCode, int lowerNetType, int audioQosMode,
                                boolean audioFullBandwidth, int videoStrategyType, int offVideoThreshold,
                                int enableOfflineMode, boolean audioMixMode, int arqMode) {
        Trace.info("NEMediaEngine", "set qos, video encode mode：" + videoAdaptiveMode
                + ", video encode codec:" + videoEncodeCode + ", net:" + lowerNetType
                + ", audio profile:" + audioQosMode + ", audio fullBand:" + audioFullBandwidth
                + ", video bitrate mode:" + videoStrategyType + ", turn off video: " + offVideoThreshold
                + ", min keep audio mode: " + enableOfflineMode + ", music qos rollback: " + audioMixMode
                + ", arq mode: " + arqMode);
        // The log above prints the requested profile, while native code may receive the override
        // chosen here.
        int audioProfileSetting = audioQosMode;
        // 音乐qos回退时音频profile取0
        if (audioMixMode) {
            audioProfileSetting = 0;
        }
        synchronized (lock) {
            if (initialized) {
                // Only lowerNetType goes through MediaEnumMapper; the other integers are passed to
                // native code as given.
                int code = nativeSetQosParams(
                        engineHandle,
                        videoAdaptiveMode,
                        videoEncodeCode,
                        MediaEnumMapper.toNative(lowerNetType),
                        audioProfileSetting,
                        audioFullBandwidth,
                        videoStrategyType,
                        offVideoThreshold,
                        enableOfflineMode,
                        arqMode);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set video qos params error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置音频质量模式
     *
     * @param mode 模式
     * @return 返回码
     */
    public boolean setAudioQualityMode(int mode) {
        synchronized (lock) {
            if (initialized) {
                // The mode goes through toNativeAudioQuality, a mapping separate from the one used
                // for net types.
                int code = nativeSetAudioQualityMode(engineHandle, MediaEnumMapper.toNativeAudioQuality(mode));
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set audio quality error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置音频编码类型
     *
     * @param codecType 音频编码类型
     * @return 返回码
     */
    public boolean setAudioCodecType(int codecType) {
        synchronized (lock) {
            if (initialized) {
                // codecType is passed to native code without mapping, unlike the net type and
                // quality values.
                int code = nativeSetAudioCodecType(engineHandle, codecType);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set audio codec error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 获取视频默认比特率
     *
     * @param width    视频编码宽
     * @param height   视频编码高
     * @param fps      视频编码帧率
     * @param quality  视频清晰度
     * @return 默认视频比特率, 失败时为800
     */
    public int getVideoDefaultBitrate(int width, int height, int fps, int quality) {
        synchronized (lock) {
            if (initialized) {
                // The quality level is mapped to its native value before the native lookup.
                int bitrate = nativeGetVideoDefaultBitrate(engineHandle, width, height, fps, MediaEnumMapper.toNative(quality));
                // A native result of 0 or below is treated as an internal error. Example: a native
                // result of 0 gives 800, the same default as the not-initialized branch.
                if (bitrate <= 0) {
                    Trace.error("NEMediaEngine", "get video default bitrate internal error!!!!");
                    bitrate = 800;
                }
                return bitrate;
            } else {
                Trace.error("NEMediaEngine", "get video default bitrate error, not initialized!");
                return 800;
            }
        }
    }

    /**
     * 设置音频码率
     *
     * @param bitrate 码率
     * @return 返回码
     */
    public boolean setAudioBitrate(int bitrate) {
        synchronized (lock) {
            if (initialized) {
                int code = nativeSetAudioBitrate(engineHandle, bitrate);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set audio bitrate error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 重新登录
     *
     * @return 返回码
     */
    public boolean relogin() {
        synchronized (lock) {
            // Needs a session that has not been logged out, but not a successful login. After
            // logout, or before any login, it returns false without logging.
            if (initialized && sessionActive.get() && !loggedOut.get()) {
                int code = nativeRelogin(engineHandle);
                Trace.info("NEMediaEngine", "relogin -> " + code);
                // Only the return code comes back from here; the Java login flags are not changed
                // by a relogin.
                return code == 0;
            } else {
                return false;
            }
        }
    }

    /**
     * 设置推流地址
     *
     * @param liveUrl 推流url
     * @return 设置结果
     */
    public boolean setLiveUrl(String liveUrl) {
        synchronized (lock) {
            if (initialized) {
                // The URL string is passed to native code as given, without checks.
                int code = nativeSetLiveUrl(engineHandle, liveUrl);
                return code == 0;
            } else {
                Trace.error("NEMediaEngine", "set live url error, not initialized!");
                return false;
            }
        }
    }

    /**
     * 设置观众模式
     *
     * @param audience 是否为观众
     * @return 设置结果
     */
    public boolean setAudience(boolean audience) {
        synchronized (lock) {
            if (initialized) {
                Trace.info("NEMediaEngine", "set audience " + audience);
                // Allowed before login, since only initialized is checked.
                int code = nativeSetAudience(engineHandle, audience);
                return code == 0;
            } else {
                Trace.warn("NEMediaEngine", "set audience warning");
                return false;
            }
        }
    }

    /**
     * 设置rtc/audio模式
     *
     * @param rtc 是否切到rtc模式(2)，否则进入audio模式(1)
     * @return 设置结果
     */
    public boolean setRtcMode(boolean rtc) {
        synchronized (lock) {
            if (initialized) {
                Trace.info("NEMediaEngine", "set rtc mode " + (rtc ? 2 : 1));
                // Example: rtc true sends mode 2; rtc false sends mode 1, the audio mode.
                int code = nativeSetMode(engineHandle, rtc ? 2 : 1);
                return code == 0;
            } else {
                Trace.warn("NEMediaEngine", "set rtc mode warning");
                return false;
            }
        }
    }

    /**
     * 获取网络状态信息
     *
     * @return 网络状态信息, 未登录时为空对象
     */
    public NetStatInfo getNetStatInfo() {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetNetStatInfo(engineHandle);
            } else {
                // The obtain() placeholders stand in for native stats while not logged in, so
                // callers do not receive null.
                return NetStatInfo.obtain();
            }
        }
    }

    /**
     * 获取会话信息
     *
     * @return 会话信息, 无会话时为空对象
     */
    public SessionInfo getSessionInfo() {
        synchronized (lock) {
            // Gated on sessionActive, so session info stays readable after a failed login until
            // logout clears the flag.
            if (sessionActive.get()) {
                return nativeGetSessionInfo(engineHandle);
            } else {
                return SessionInfo.obtain();
            }
        }
    }

    /**
     * 获取其他用户实时状态信息
     *
     * @param userID 用户ID
     * @return 用户状态, 未登录时为空对象
     */
    public RemoteClientStats getUserStats(long userID) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetUserStats(engineHandle, userID);
            } else {
                return RemoteClientStats.obtain();
            }
        }
    }

    /**
     * 获取会话总发送字节数
     *
     * @return 字节数, 未初始化时为0
     */
    public long getSessionTotalSendBytes() {
        synchronized (lock) {
            if (initialized) {
                // Gated on initialized rather than logined, so totals stay readable after logout
                // until dispose frees the handle.
                return nativeGetSessionTotalSendBytes(engineHandle);
            } else {
                return 0;
            }
        }
    }

    /**
     * 获取会话总接收字节数
     *
     * @return 字节数, 未初始化时为0
     */
    public long getSessionTotalRecvBytes() {
        synchronized (lock) {
            if (initialized) {
                // Same gating as the send total, so send and receive counts can be read together
                // after logout.
                return nativeGetSessionTotalRecvBytes(engineHandle);
            } else {
                return 0;
            }
        }
    }

    /**
     * 获取视频抖动信息
     *
     * @param userID 用户ID
     * @return 抖动信息, 未登录时为空对象
     */
    public VideoJitterStats getVideoJitterStats(long userID) {
        synchronized (lock) {
            if (logined.get()) {
                // Returns an empty placeholder rather than null while not logged in, like the
                // other per-user stats getters.
                return nativeGetVideoJitterBufferStats(engineHandle, userID);
            } else {
                return VideoJitterStats.obtain();
            }
        }
    }

    /**
     * 获取音频接收信息
     *
     * @param userID 用户ID
     * @return 接收信息, 未登录时为空对象
     */
    public AudioRxInfo getAudioRxInfo(long userID) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAudioRxInfo(engineHandle, userID);
            } else {
                return AudioRxInfo.obtain();
            }
        }
    }

    /**
     * 获取音视频同步信息
     *
     * @param userID 用户ID
     * @return 同步信息, 未登录时为空对象
     */
    public AVSyncStat getAVSyncStat(long userID) {
        synchronized (lock) {
            if (logined.get()) {
                return nativeGetAVSyncStat(engineHandle, userID);
            } else {
                return AVSyncStat.obtain();
            }
        }
    }

    /**
     * 上报各模块音视频流信息
     *
     * @param channelID 频道ID
     * @param localID 用户ID
     * @param reportUrl 上报地址
     */
    public void reportNetStats(long channelID, long localID, String reportUrl) {
        synchronized (lock) {
            if (logined.get()) { // 如果在会话中
                // Sender and receiver stats are each fetched once per report; a null from native
                // code becomes an empty RTCStats, so a report is still sent with whichever side
                // succeeded.
                RTCStats localStats = nativeGetOnceNetStatInfo(engineHandle);
                if (localStats == null) { // 如果获取失败
                    Trace.warn("NEMediaEngine", "get net tx stat error");
                    localStats = new RTCStats(Collections.emptyMap());
                }
                RTCStats remoteStats = nativeGetOnceUserStats(engineHandle);
                if (remoteStats == null) { // 如果获取失败
                    Trace.warn("NEMediaEngine", "get net rx stat error");
                    remoteStats = new RTCStats(Collections.emptyMap());
                }
                // A new reporter is built on every call from the shared CallStatsKeys.appContext,
                // and the whole report, including report(), runs while lock is held.
                QualityReporter reporter = new QualityReporter(CallStatsKeys.appContext, channelID, localID);
                reporter.setTxStats(localStats);
                reporter.addRxStats(remoteStats);
                reporter.setServerUrl(reportUrl);
                reporter.report();
            }
        }
    }

    // --------------------------native方法------------------------------------------

    /**
     * 获取native库版本号
     */
    public static native int nativeVersion();

    /**
     * 构造引擎
     *
     * @param sink 回调
     * @return 引擎句柄, 失败时为0
     */
    private native long nativeCreate(NEMediaEngineSink sink);

    /**
     * 销毁引擎
     *
     * @param handle 引擎句柄
     */
    private native int nativeDispose(long handle);

    /**
     * 登录
     *
     * @param handle     引擎句柄
     * @param attachment 登录参数
     * @return 登录结果
     */
    private native int nativeLogin(long handle, NEMediaEngineConfig attachment);

    /**
     * 登出
     *
     * @param handle            引擎句柄
     * @param encoderFreezeTime 冻结时长
     * @param decoderFreezeTime 间隔
     * @param audioFreezeTime   超时时长
     */
    private native int nativeLogout(long handle,
                                    int encoderFreezeTime, int decoderFreezeTime, int audioFreezeTime);

    /**
     * 重新登录
     *
     * @param handle 引擎句柄
     * @return 登录结果
     */
    private native int nativeRelogin(long handle);

    /**
     * 设置视频最大和最小码率
     *
     * @param handle 引擎句柄
     * @param maxRate 最大码率
     * @param minRate 最小码率
     */
    private native int nativeSetVideoBitrateThreshold(long handle, int maxRate, int minRate);

    /**
     * 设置音频最大和最小码率,以及与rtt相关的阈值
     *
     * @param handle  引擎句柄
     * @param maxRate 最大码率
     * @param minRate 最小码率
     * @param rttMax  rtt上限阈值
     * @param rttMin  rtt下限阈值
     */
    private native int nativeSetAudioBitrateRttThreshold(long handle, int maxRate, int minRate, int rttMax, int rttMin);

    /**
     * C++库内部qos参数设置
     *
     * @param handle             引擎句柄
     * @param videoEncodeMode    视频编码模式
     * @param videoEncodeCode    视频编码器选择
     * @param lowerNetType       网络类型
     * @param audioQosMode       音频profile
     * @param audioFullBandwidth 音频是否全频带
     * @param videoStrategyType  视频码率模式
     * @param offVideoThreshold  关闭视频参数
     * @param enableOfflineMode  最低保音频模式
     * @param arqMode            ARQ模式
     */
    private native int nativeSetQosParams(long handle, int videoEncodeMode, int videoEncodeCode,
                                          int lowerNetType, int audioQosMode, boolean audioFullBandwidth,
                                          int videoStrategyType, int offVideoThreshold, int enableOfflineMode, int arqMode);

    /**
     * 设置实时的视频比特率
     *
     * @param handle  引擎句柄
     * @param bitrate 新的比特率
     * @return 返回码
     */
    private native int nativeSetVideoRealBitrate(long handle, long bitrate);

    /**
     * 设置网络类型
     *
     * @param handle  引擎句柄
     * @param netType 网络类型
     */
    private native int nativeSetNetType(long handle, int netType);

    /**
     * 设置rtc模式
     *
     * @param handle  引擎句柄
     * @param mode    2-rtc, 1-audio
     */
    private native int nativeSetMode(long handle, int mode);

    /**
     * 启动/停止视频接收
     *
     * @param handle    引擎句柄
     * @param userID    用户ID
     * @param start     启动或停止
     */
    private native int nativeSetVideoJitterState(long handle, long userID, boolean start);

    /**
     * 发送音频裸数据
     *
     * @param handle 引擎句柄
     * @param frame  数据帧
     * @return 发送结果
     */
    private native int nativeSendAudio(long handle, WrappedNativeAudioFrame frame);

    /**
     * 发送视频裸数据
     *
     * @param handle 引擎句柄
     * @param data   图像数据
     * @param size   图像帧数据大小
     * @param type   数据帧类型
     * @return 发送结果
     */
    private native int nativeSendVideo(long handle, byte[] data, int size, int type);

    /**
     * 获取会话信息
     *
     * @param handle 引擎句柄
     */
    private native SessionInfo nativeGetSessionInfo(long handle);

    /**
     * 获取会话总发送字节数
     *
     * @param handle 引擎句柄
     */
    private native long nativeGetSessionTotalSendBytes(long handle);

    /**
     * 获取会话总接收字节数
     *
     * @param handle 引擎句柄
     */
    private native long nativeGetSessionTotalRecvBytes(long handle);

    /**
     * 获取网络状态信息
     *
     * @param handle 引擎句柄
     */
    private native NetStatInfo nativeGetNetStatInfo(long handle);

    /**
     * 获取用户状态信息
     *
     * @param handle 引擎句柄
     */
    private native RemoteClientStats nativeGetUserStats(long handle, long userID);

    /**
     * 获取音频帧
     *
     * @param handle 引擎句柄
     * @param userID 用户ID
     * @return frame
     */
    private native WrappedNativeAudioFrame nativeGetAudio(long handle, long userID, int type);

    /**
     * 通知频道内其他成员
     *
     * @param handle 引擎句柄
     * @param msg    通知内容
     * @return 0成功
     */
    private native int nativeSendNotify(long handle, String msg);

    /**
     * 请求一个视频关键帧
     *
     * @param handle 引擎句柄
     * @param userID 用户ID
     * @return 请求结果
     */
    private native int nativeRequestKeyFrame(long handle, long userID);

    /**
     * 获取视频缓冲信息
     *
     * @param handle 引擎句柄
     */
    private native VideoJitterStats nativeGetVideoJitterBufferStats(long handle, long userID);

    /**
     * 获取音频接收信息
     *
     * @param handle 引擎句柄
     */
    private native AudioRxInfo nativeGetAudioRxInfo(long handle, long userID);

    /**
     * 获取音视频同步信息
     *
     * @param handle 引擎句柄
     */
    private native AVSyncStat nativeGetAVSyncStat(long handle, long userID);

    /**
     * 获取发送端网络统计
     */
    private native RTCStats nativeGetOnceNetStatInfo(long handle);

    /**
     * 获取接收端网络统计
     */
    private native RTCStats nativeGetOnceUserStats(long handle);

    /**
     * 设置音频编码类型
     */
    private native int nativeSetAudioCodecType(long handle, int codecType);

    /**
     * 获取视频默认比特率
     */
    private native int nativeGetVideoDefaultBitrate(long handle, int videoWidth, int videoHeight,
                                                    int fps, int tunning);

    /**
     * 设置音频质量模式
     *
     * @param mode 模式
     * @return 此操作的结果 0为成功
     */
    private native int nativeSetAudioQualityMode(long handle, int mode);

    /**
     * 设置推流url
     *
     * @param url 推流地址
     * @return 此操作的结果 0为成功
     */
    private native int nativeSetLiveUrl(long handle, String url);

    /**
     * 设置观众模式
     */
    private native int nativeSetAudience(long handle, boolean audience);

    /**
     * 设置音频码率
     */
    private native int nativeSetAudioBitrate(long handle, int bitrate);


    /**
     * 推流发布视频数据
     */
    private native int nativePublishVideo(long handle, PublishVideoProfile publishVideoProfile);

    /**
     * 停止发布视频
     */
    private native int nativeUnpublishVideo(long handle);

    /**
     * 订阅视频数据
     */
    private native int nativeSubscribeVideo(long handle, long userID);

    /**
     * 订阅音频数据
     */
    private native int nativeSubscribeActiveAudio(long handle);

    /**
     * 停止订阅视频数据
     */
    private native int nativeUnsubscribeVideo(long handle, long userID);

    /**
     * 停止订阅音频数据
     */
    private native int nativeUnsubscribeActiveAudio(long handle);
}
