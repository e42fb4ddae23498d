/*
 * Single callback that takes an int result code and a String result.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * 房间服务器请求（如设置主画面）的结果回调。
 */
public interface AVChatRoomServerCallback {
    void onResult(int code, String result);
}
