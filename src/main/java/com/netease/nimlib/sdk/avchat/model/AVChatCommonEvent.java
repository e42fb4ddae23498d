/*
 * Immutable base event that holds chat id, account, call type and event kind, all set once in the
 * constructor. The callee, control and other-client events extend it, and each adds its own data.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * 通话中收到的事件：哪次通话、哪个账号、什么类型的通话、什么事件。
 */
public class AVChatCommonEvent {
    private final long chatId;
    private final String account;
    private final AVChatType chatType;
    private final AVChatEventType event;

    /**
     * Stores account, chatType and event exactly as given, with no null checks or validation.
     */
    public AVChatCommonEvent(long chatId, String account, AVChatType chatType, AVChatEventType event) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = chatType;
        this.event = event;
    }

    public long getChatId() {
        return chatId;
    }

    public String getAccount() {
        return account;
    }

    public AVChatType getChatType() {
        return chatType;
    }

    public AVChatEventType getEvent() {
        return event;
    }
}
