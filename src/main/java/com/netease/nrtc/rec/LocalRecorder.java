package com.netease.nrtc.rec;

/**
 * One audio-only recording plus any number of audio-video recordings, each keyed by a user id.
 */
public interface LocalRecorder {

    interface RecordCallback {
        /**
         * 音视频集合的录制完成
         */
        public void onAVRecordingCompletion(long uid, String filePath);

        /**
         * 纯音频的录制完成
         */
        public void onAudioRecordingCompletion(String filePath);

        /**
         * 剩余空间不足
         * @param leftSize 剩余的空间
         */
        public void onLowStorage(long leftSize);
    }

    /**
     * Passing a recorder handle attaches recording for a user or for audio; RecEngine passes 0 to
     * detach.
     */
    interface RecordController {
        /**
         * 设置用户录制任务
         */
        public boolean setUserRecording(long uid, long localRecorderHandle);

        /**
         * 设置音频录制任务
         */
        public boolean setAudioRecording(long localRecorderHandle);
    }

    /**
     * 释放资源
     */
    void dispose();

    /**
     * 修改音频格式
     */
    void setAudioType(int type);

    /**
     * 开始音视频集音录制
     *
     * @param uid 用户标记id
     * @return 操作是否成功
     */
    boolean startAvRecording(long uid);

    /**
     * 初始化录制模块
     * 该方法只需调用一次
     *
     * @param controller 音视频集合录制的控制器
     * @param callback   录制结果的回调对象，如果不需要监听录制结果可以为null
     * @param filePath   文件保存路径
     * @return 操作是否成功
     */
    boolean init(RecordController controller, RecordCallback callback, String filePath);

    /**
     * 开始录制音频
     *
     * @return 操作是否成功
     */
    boolean startAudioRecording();

    /**
     * 关闭音视频集合录制
     *
     * @param uid 用户标记id，应该与{@link #startAvRecording(long)}传入的标记id一致。
     * @return 操作是否成功
     */
    boolean stopAvRecording(long uid);

    /**
     * 停止音频录制
     *
     * @return 操作是否成功
     */
    boolean stopAudioRecording();
}
