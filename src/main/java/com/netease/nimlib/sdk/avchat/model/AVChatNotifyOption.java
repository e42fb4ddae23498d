package com.netease.nimlib.sdk.avchat.model;

/**
 * 发起呼叫时的通知选项。
 */
public class AVChatNotifyOption {
    /** 随呼叫一起发送的扩展消息 */
    public String extendMessage;

    /** 推送声音 */
    public String pushSound;

    /** 对方不在线时是否持续呼叫 */
    public boolean forceKeepCalling = true;
}
