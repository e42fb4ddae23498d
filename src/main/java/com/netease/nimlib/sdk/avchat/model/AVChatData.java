/*
 * Read-only view of one call: peer account, chat id, call type, extra text, push sound and time
 * tag.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * 一次通话的信息。
 */
public interface AVChatData {
    String getAccount();

    long getChatId();

    AVChatType getChatType();

    String getExtra();

    String getPushSound();

    long getTimeTag();
}
