package com.netease.nrtc.sdk;

import android.content.Context;

import com.netease.nrtc.NRtcImpl;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.List;

/**
 * Public entry point. Every static create overload ends in a new NRtcImpl, and the abstract
 * instance methods are implemented there.
 */
public abstract class NRtc {

    /**
     * 检测权限
     */
    public static List<String> checkPermission(Context context) {
        // Delegates to the engine and returns its list as built.
        return IRtcEngine.checkPermission(context);
    }

    /**
     * 创建实例
     *
     * @param context           Android 上下文
     * @param appKey            appKey
     * @param engineCallback    回调
     * @return NRtc的实例
     */
    public static NRtc create(Context context, String appKey, NRtcCallback engineCallback) throws Exception {
        // No encryption key, video enabled and no server addresses. callerId becomes 1 through the
        // audioOnly overload.
        return create(context, appKey, null, false, null, engineCallback);
    }

    /**
     * 创建实例
     *
     * @param context           Android 上下文
     * @param appKey            appKey
     * @param encryptionKey     密钥
     * @param serverAddresses   服务器地址
     * @param engineCallback    回调
     * @return NRtc的实例
     */
    public static NRtc create(Context context, String appKey, String encryptionKey, NRtcServerAddresses serverAddresses, NRtcCallback engineCallback) throws Exception {
        // Keeps the given key and addresses, with audioOnly false and callerId 1.
        return create(context, appKey, encryptionKey, false, serverAddresses, engineCallback);
    }

    /**
     * 创建实例
     *
     * @param context           Android 上下文
     * @param appKey            appKey
     * @param encryptionKey     密钥
     * @param audioOnly         只使用音频
     * @param callerId          呼叫Id
     * @param serverAddresses   服务器地址
     * @param engineCallback    回调
     * @return NRtc的实例
     */
    public static NRtc create(Context context, String appKey, String encryptionKey, boolean audioOnly, int callerId, NRtcServerAddresses serverAddresses, NRtcCallback engineCallback) throws Exception {
        // The constructor takes video on/off, a log level and a log path; callerId and
        // encryptionKey have no use there. Logs go to the default directory at the default level.
        return new NRtcImpl(context, appKey, !audioOnly, 3, null, serverAddresses, engineCallback);
    }

    /**
     * 创建实例
     *
     * @param context           Android 上下文
     * @param appKey            appKey
     * @param encryptionKey     密钥
     * @param audioOnly         只使用音频
     * @param serverAddresses   服务器地址
     * @param engineCallback    回调
     * @return NRtc 的实例
     */
    public static NRtc create(Context context, String appKey, String encryptionKey, boolean audioOnly, NRtcServerAddresses serverAddresses, NRtcCallback engineCallback) throws Exception {
        // Overloads that take no callerId pass 1.
        return create(context, appKey, encryptionKey, audioOnly, 1, serverAddresses, engineCallback);
    }

    /**
     * 创建实例
     *
     * @param context                   Android 上下文
     * @param appKey                    appKey
     * @param audioOnly                 只使用音频
     * @param callerId                  主叫Id
     * @param engineCallback            回调
     * @return NRtc的实例
     */
    public static NRtc create(Context context, String appKey, boolean audioOnly, int callerId, NRtcCallback engineCallback) throws Exception {
        // Null server addresses, the default log level and directory; callerId is not used.
        return new NRtcImpl(context, appKey, !audioOnly, 3, null, null, engineCallback);
    }

    /**
     * 创建实例
     *
     * @param context           Android 上下文
     * @param appKey            appKey
     * @param audioOnly         只使用音频
     * @param engineCallback    回调
     * @return NRtc的实例
     */
    public static NRtc create(Context context, String appKey, boolean audioOnly, NRtcCallback engineCallback) throws Exception {
        // Goes through the audioOnly overload, so callerId is fixed at 1 here. The overload above
        // lets the caller choose it.
        return create(context, appKey, null, audioOnly, null, engineCallback);
    }

    /**
     * 查询当前SDK版本号
     *
     * @return 版本信息
     */
    public static NRtcVersion version() {
        // Builds a new object on every call, so a caller can change its fields without affecting
        // later calls.
        NRtcVersion version = new NRtcVersion();
        version.versionCode = IRtcEngine.versionCode();
        version.versionName = IRtcEngine.versionName();
        version.buildRevision = IRtcEngine.buildRevision();
        version.buildDate = IRtcEngine.buildDate();
        version.buildType = IRtcEngine.buildType();
        version.buildHost = IRtcEngine.buildHost();
        version.serverEnv = IRtcEngine.serverEnv();
        version.buildBranch = IRtcEngine.buildBranch();
        return version;
    }

    /**
     *  预加载音效文件
     * @param soundId 音效文件ID
     * @param file    音效文件路径
     */
    public abstract void preloadAudioEffect(int soundId, String file);

    /**
     * 播放音效文件
     *
     * @param soundId    音效文件ID
     * @param loopCnt    循环次数
     * @param publish    是否上行
     * @param sendVolume 本地音量
     */
    public abstract int playAudioEffect(int soundId, int loopCnt, boolean publish, float sendVolume);

    /***
     * 停止播放音效
     *
     * @param soundId 音效文件ID
     */
    public abstract int stopPlayAudioEffect(int soundId);

    /**
     * 加入房间
     *
     * @param channelName 待加入房间的名称
     */
    public abstract int joinChannel(String token, String channelName, long uid);

    /**
     * 离开当前引擎房间
     */
    public abstract int leaveChannel();


    /**
     * 对当前房间进行评分
     *
     * @param score      分数
     * @param suggestion 建议
     */
    public abstract void rate(int score, String suggestion);

    /**
     * 开/关本地音频
     *
     * @param mute true-关闭，false-打开
     */
    public abstract int muteLocalAudioStream(boolean mute);

    /**
     * 开/关本地视频
     *
     * @param mute true-关闭，false-打开
     */
    @Deprecated
    public abstract int muteLocalVideoStream(boolean mute);

    /**
     * 开/关所有远端音频播放
     *
     * @param mute true-关闭，false-打开
     */
    public abstract int muteAllRemoteAudioStream(boolean mute);

    /**
     * 开/关指定远端音频播放
     *
     * @param mute true-关闭，false-打开
     */
    public abstract int muteRemoteAudioStream(long accId, boolean mute);

    /**
     * 开/关远端视频播放
     *
     * @param mute true-关闭，false-打开
     */
    @Deprecated
    public abstract int muteRemoteVideoStream(long accId, boolean mute);

    /**
     * 开/关麦克风
     * @param mute true-关闭，false-打开
     */
    public abstract int setMicrophoneMute(boolean mute);

    public abstract boolean isMicrophoneMute();

    public abstract boolean localAudioStreamMuted();

    @Deprecated
    public abstract boolean localVideoStreamMuted();

    public abstract boolean remoteAudioStreamMuted(long accId);

    @Deprecated
    public abstract boolean remoteVideoStreamMuted(long accId);

    public abstract boolean allRemoteAudioStreamMuted();

    /**
     * 是否打开扬声器
     *
     * @param speakerOn true-打开，false-关闭
     */
    public abstract int setSpeaker(boolean speakerOn);

    public abstract boolean speakerEnabled();

    public abstract void selectAudioDevice(int device);

    /**
     * 开启视频功能
     */
    public abstract int enableVideo();

    /**
     * 关闭视频功能
     */
    public abstract int disableVideo();

    /**
     * 视频预览
     */
    public abstract int startVideoPreview();

    /**
     * 停止视频预览
     */
    public abstract int stopVideoPreview();

    /**
     * 设置是否自动发布视频和自动订阅
     */
    public abstract int setAutoPublish(boolean autoPublish, boolean autoSubscribe);

    /**
     * 发布视频
     */
    public abstract int publishVideo();

    /**
     * 取消发布视频
     */
    public abstract int unpublishVideo();

    /**
     * 是否自动订阅视频流
     *
     */
    public abstract boolean isAutoSubscribeVideo();

    /**
     * 是否自动订阅音频流
     */
    public abstract boolean isAutoSubscribeAudio();


    /**
     * 是否自动发布视频
     *
     * */
    public abstract boolean isAutoPublishVideo();

    /**
     * 订阅活跃的音频流
     */
    public abstract int subscribeActiveAudio();

    /**
     * 取消订阅活跃的音频流
     */
    public abstract int unsubscribeActiveAudio();

    /**
     * 订阅指定用户的视频
     */
    public abstract int subscribeVideo(long accountId);

    /**
     * 取消订阅指定用户的视频
     */
    public abstract int unsubscribeVideo(long accountId);

    /**
     * 设置视频质量策略
     */
    public abstract int setVideoQualityStrategy(int strategy);

    /**
     * 设置房间模式，用以区分高音质音乐模式和普通模式
     */
    public abstract int setChannelProfile(int channelProfile);

    /**
     * 渲染本地画面
     */
    public abstract int setupLocalVideoRenderer(IVideoRender videoRenderer, int scaleType, boolean mirror);

    /**
     * 渲染远端画面
     */
    public abstract int setupRemoteVideoRenderer(IVideoRender videoRenderer, long accountId, int scaleType, boolean mirror);

    /**
     * 设置视频采集器
     */
    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    /**
     * The key's type parameter ties data to the key, so a value of the wrong type fails at compile
     * time.
     */
    public abstract <T> void setParameter(NRtcParameters.Key<T> paramName, T data);

    public abstract void setParameters(NRtcParameters parameters);

    /**
     * Returns the type declared by the key, so the caller needs no cast.
     */
    public abstract <T> T getParameter(NRtcParameters.Key<T> paramName);

    public abstract NRtcParameters getParameters(NRtcParameters constParameters);


    /**
     * 设置主画面
     *
     * @param accountId 设置为主画面的人的accountId
     */
    public abstract void setAsMainArea(long accountId, NRtcRoomServerCallback callback);

    public abstract int setRole(int role);

    public abstract int getRole();

    /**
     * 销毁引擎实例
     */
    public abstract int dispose();
}
