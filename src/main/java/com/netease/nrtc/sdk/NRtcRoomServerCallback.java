/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.netease.nrtc.sdk;

/**
 * Result of a room-server request, on the main thread.
 */
public interface NRtcRoomServerCallback {
    void onResult(int code, String message);
}
