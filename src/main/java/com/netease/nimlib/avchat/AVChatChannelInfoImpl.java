/*
 * Immutable AVChatChannelInfo holding only the channel name given at construction, which
 * getChannelName returns unchanged.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;

/**
 * A room created by name on the server.
 */
public final class AVChatChannelInfoImpl implements AVChatChannelInfo {
    private final String channelName;

    public AVChatChannelInfoImpl(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }
}
