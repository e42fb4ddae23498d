/*
 * The kinds of tunnel a session can carry, audio and data.
 */
package com.netease.nimlib.sdk.rts.constant;

public enum RTSTunnelType {
    AUDIO,
    DATA
}
