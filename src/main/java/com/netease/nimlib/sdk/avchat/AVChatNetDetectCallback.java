/*
 * Receives one callback per finished detection, keyed by the id that startNetDetect returned.
 */
package com.netease.nimlib.sdk.avchat;

/**
 * 网络探测结果回调，每次探测结束都会回调，包括失败的情况。
 */
public interface AVChatNetDetectCallback {
    void onDetectResult(String id, int code, int loss, int rttMax, int rttMin, int rttAvg, int mdev, String detailInfo);
}
