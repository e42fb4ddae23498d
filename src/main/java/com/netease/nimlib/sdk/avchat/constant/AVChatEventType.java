/*
 * Seven constants: three for callee answers, two for answers from the account's other online
 * client, plus peer hang-up and control notification.
 */
package com.netease.nimlib.sdk.avchat.constant;

/**
 * 通话过程中收到的对方或本账号其他端的事件。
 */
public enum AVChatEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    CALLEE_ACK_BUSY,
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT,
    PEER_HANG_UP,
    CONTROL_NOTIFICATION
}
