/*
 * Single callback receiving a room-server request's status code and message text.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Result of a room-server request.
 */
public interface IRtcRoomServerHandler {
    void onResult(int code, String message);
}
