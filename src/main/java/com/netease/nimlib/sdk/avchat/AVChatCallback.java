/*
 * Generic result callback: success carries a T value, failure an int code, and an exception a
 * Throwable.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * 音视频操作的结果回调。
 */
public interface AVChatCallback<T> {
    void onSuccess(T t);

    void onFailed(int code);

    void onException(Throwable exception);
}
