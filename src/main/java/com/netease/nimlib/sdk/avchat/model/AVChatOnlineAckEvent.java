/*
 * Common event that also records the answering client's type. Unlike the control event, the event
 * kind is passed in rather than fixed, so callers choose one of the online-client answer kinds.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

/**
 * 本账号的另一个在线端对来电的应答。
 */
public class AVChatOnlineAckEvent extends AVChatCommonEvent {
    private final int clientType;

    public AVChatOnlineAckEvent(long chatId, String account, AVChatType chatType, AVChatEventType event, int clientType) {
        super(chatId, account, chatType, event);
        this.clientType = clientType;
    }

    public int getClientType() {
        return clientType;
    }
}
