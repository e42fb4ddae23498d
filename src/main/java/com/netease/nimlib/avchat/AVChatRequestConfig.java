/*
 * Singleton producing the extra field {"capabilities":16} from AVChatCapabilities; the text is
 * rebuilt on each call, but it never changes.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.avchat.engine.AVChatCapabilities;

/**
 * The client configuration sent as the extra field of call, accept, reject and join requests.
 */
public final class AVChatRequestConfig {

    private static final AVChatRequestConfig instance = new AVChatRequestConfig();

    public static AVChatRequestConfig getInstance() {
        return instance;
    }

    public String getConfig() {
        return "{\"capabilities\":" + AVChatCapabilities.CAPABILITIES + "}";
    }
}
