/*
 * Adds a server record mode key and a typed integer getter on top of NRtcParameters.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.sdk.NRtcParameters;

/**
 * 通话参数：以类型化的 Key 读写引擎参数，与 NRtcParameters 同一套 Key。
 */
public class AVChatParameters extends NRtcParameters {

    /** 服务器录制模式 */
    public static final Key<Integer> KEY_SERVER_RECORD_MODE = Key.createSpecializedKey("key_server_record_mode");

    /**
     * Looks up the raw parameter store by the key's name rather than by the key object.
     */
    public int getInteger(Key<Integer> key) {
        return getRawParameters().getInteger(key.name());
    }
}
