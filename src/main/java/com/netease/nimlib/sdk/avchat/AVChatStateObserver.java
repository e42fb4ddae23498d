/*
 * Declares callbacks that pair with AVChatManager operations. Mixing progress and duration arrive
 * as long millisecond values, recordings report their file paths, and publish, subscribe and
 * effect outcomes report int codes. Snapshots report a success flag with a file path, and effects
 * are keyed by the same id that preloadAudioEffect and playAudioEffect take.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * 完整的音视频通话状态观察者，在 {@link AVChatStateObserverLite} 之外还接收伴音、录制、
 * 发布订阅、截图和音效事件。
 */
public interface AVChatStateObserver extends AVChatStateObserverLite {
    void onAudioMixingEvent(int event);

    void onAudioMixingProgressUpdated(long progressMs, long durationMs);

    void onAVRecordingCompletion(String account, String filePath);

    void onAudioRecordingCompletion(String filePath);

    void onLowStorageSpaceWarning(long availableSize);

    void onPublishVideoResult(int code);

    void onUnpublishVideoResult(int code);

    void onRemotePublishVideo(String account);

    void onRemoteUnpublishVideo(String account);

    void onSubscribeVideoResult(String account, int code);

    void onUnsubscribeVideoResult(String account, int code);

    void onSubscribeAudioResult(int code);

    void onUnsubscribeAudioResult(int code);

    void onTakeSnapshotResult(String account, boolean success, String file);

    void onAudioEffectPreload(int effectId, int result);

    void onAudioEffectPlayEvent(int effectId, int event);
}
