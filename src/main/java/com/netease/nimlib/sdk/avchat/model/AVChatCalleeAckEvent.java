/*
 * Builds a common event from a call's AVChatData by copying its chat id, account and chat type,
 * and adds the given event kind.
 */
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

/**
 * The callee's answer to a call (CALLEE_ACK_AGREE, CALLEE_ACK_REJECT or CALLEE_ACK_BUSY).
 */
public class AVChatCalleeAckEvent extends AVChatCommonEvent {
    public AVChatCalleeAckEvent(AVChatEventType event, AVChatData data) {
        // data must not be null, because its getters are called while the super constructor
        // arguments are built.
        super(data.getChatId(), data.getAccount(), data.getChatType(), event);
    }
}
