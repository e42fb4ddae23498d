/*
 * Two timeout kinds, one for an outgoing session and one for an incoming session.
 */
package com.netease.nimlib.sdk.rts.constant;

public enum RTSTimeOutEvent {
    OUTGOING_TIMEOUT,
    INCOMING_TIMEOUT
}
