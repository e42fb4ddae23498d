package com.netease.nrtc.sdk;

import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * 引擎回调接口
 */
public interface NRtcCallback {

    /**
     * 发生错误回调
     *
     * @param event     错误事件，参考 {@link NRtcConstants.ErrorEvent}
     * @param errorCode 错误码，参考 {@link NRtcConstants.ErrorCode}
     */
    public void onError(int event, int errorCode);

    /**
     * 加入房间的回调
     *
     * @param accId         当前用户的accId
     * @param channelName   加入的房间名称
     */
    public void onJoinedChannel(long accId, String channelName, String message, int code);

    /**
     * 离开房间的回调
     */
    public void onLeftChannel(SessionStats stats);

    /**
     * 视频采集启动回调
     */
    public void onVideoCapturerStarted(boolean success);

    /**
     * 视频采集关闭回调
     */
    public void onVideoCapturerStopped();

    /**
     * 语音路由变化通知
     *
     * @param aType 音频设备类型，参见 {@link NRtcConstants.AudioDevice}
     * @param availableDevices 所有可用的音频设备集合
     * @param activityAutoSelect 是否自动选择该设备
     */
    public void onAudioDeviceChanged(int aType, Set<Integer> availableDevices, boolean activityAutoSelect);

    /**
     * Branch on code rather than parsing desc, which is a free-text description.
     */
    public void onDeviceEvent(int code, String desc);


    /**
     * 通话建立的回调
     */
    public void onCallEstablished();

    /**
     * 用户加入房间回调
     *
     * @param account 用户 account
     */
    public void onUserJoined(long account);

    /**
     * 用户离开房间回调
     *
     * @param account 用户 account
     * @param result  离开类型，正常或超时
     */
    public void onUserLeft(long account, RtcStats rtcStats, int result);

    /**
     * 视频分辨率变化回调
     *
     * @param uid     用户 uid
     * @param width   视频宽
     * @param height  视频高
     * @param rotate  旋转角度
     */
    public void onVideoFrameResolutionChanged(long uid, int width, int height, int rotate);

    /**
     * 视频fps回调
     *
     * @param account 用户 account
     * @param fps 帧率
     */
    public void onVideoFpsReported(long account, int fps);

    /**
     * Marks a first frame arriving for uid. It is a separate event from onFirstVideoFrameRendered,
     * so a handler should not assume both fire together.
     */
    public void onFirstVideoFrameAvailable(long uid);

    /**
     * Marks the first frame for uid being drawn, as distinct from merely arriving.
     */
    public void onFirstVideoFrameRendered(long uid);

    /**
     * 视频发布结果
     */
    public void onPublishVideoResult(int result);

    /**
     * 取消视频发布结果
     */
    public void onUnpublishVideoResult(int result);

    /**
     * 订阅视频结果
     *
     * @param account 用户account
     * @param result  订阅结果
     */
    public void onSubscribeVideoResult(long account, int result);

    /**
     * 订阅语音结果
     */
    public void onSubscribeAudioResult(int result);

    /**
     * 取消订阅视频结果
     *
     * @param account 用户account
     * @param result  取消订阅结果
     */
    public void onUnsubscribeVideoResult(long account, int result);

    /**
     * 取消订阅语音结果
     */
    public void onUnsubscribeAudioResult(int result);

    /**
     * Signals that the remote user started publishing video. onRemoteUnpublishVideo reports the
     * reverse for the same accountId.
     */
    public void onRemotePublishVideo(long accountId);

    public void onRemoteUnpublishVideo(long accountId);

    /**
     * 上报正在说话的用户
     */
    public void onReportSpeaker(int count, long[] accountIds, int[] mutedStatuses, int volume);

    /**
     * 会话统计回调
     *
     * @param sessionStats 会话统计信息
     */
    public void onSessionStats(SessionStats sessionStats);

    /**
     * 网络连接类型变化回调，参见 {@link NRtcConstants.ConnectionType}
     */
    public void onConnectionTypeChanged(int type);

    /**
     * 直播事件回调，详见 {@link NRtcConstants.LiveEventCode}
     */
    public void onLiveEvent(int code);

    /**
     * 音效播放事件回调
     *
     * @param effectId  音效文件ID
     * @param errorCode 播放音效，错误码
     */
    public void onAudioEffectPlayEvent(int effectId, int errorCode);

    /**
     * 预加载音频结果回调
     *
     * @param audioId   音频文件ID
     * @param errorCode 错误码
     */
    public void onAudioEffectPreload(int audioId, int errorCode);

    /**
     * Both values share one time unit, so currentPosition divided by totalDuration gives the
     * fraction played. For example, 30000 of 120000 is 25%. Guard against a totalDuration of zero.
     */
    public void onAudioMixingProgressUpdated(long currentPosition, long totalDuration);

    /**
     * Keyed by uid like the mute callbacks below. enabled true means video was turned on.
     */
    public void onUserEnableVideo(long uid, boolean enabled);

    /**
     * muted true means the user's audio is now off.
     */
    public void onUserMuteAudio(long uid, boolean muted);

    public void onUserMuteVideo(long uid, boolean muted);

    /**
     * ratingScore is a summary figure for uid, and stats carries the raw network figures behind
     * it.
     */
    public void onNetworkQuality(long uid, int ratingScore, NetStats stats);


    /**
     * 视频帧数据回调
     *
     * @param videoFrame videoFrame
     */
    boolean onVideoFrameFilter(VideoFrame videoFrame, boolean isFromCamera);

    /**
     * 音频帧数据回调
     *
     * @param audioFrame audioFrame
     */
    boolean onAudioFrameFilter(AudioFrame audioFrame);

}
