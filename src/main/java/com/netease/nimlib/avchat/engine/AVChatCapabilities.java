/*
 * Fixed capability mask of this client, with a bit test against it.
 */
package com.netease.nimlib.avchat.engine;

/**
 * Capability bits of this client. 16 is the call and room protocol that call2, joinRoom2 and
 * createRoom speak.
 */
public final class AVChatCapabilities {

    public static final int CAPABILITIES = 16;

    public static boolean isSupported(int capability) {
        // True only when every bit of capability is set in CAPABILITIES: 16 passes, 17 fails
        // because 16 & 17 is 16, and 0 always passes.
        return (CAPABILITIES & capability) == capability;
    }
}
