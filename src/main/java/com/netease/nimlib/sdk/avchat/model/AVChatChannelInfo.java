package com.netease.nimlib.sdk.avchat.model;

/**
 * 创建的多人会议房间。
 */
public interface AVChatChannelInfo {
}
