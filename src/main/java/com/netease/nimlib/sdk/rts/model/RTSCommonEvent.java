/*
 * Base event with a fixed event type and a session id that can be set after construction. It is
 * Serializable, so subclasses can be serialized too.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

import java.io.Serializable;

public class RTSCommonEvent implements Serializable {
    private final RTSEventType event;
    /**
     * Null until setLocalSessionId is called; the constructor never sets it.
     */
    private String localSessionId;

    public RTSCommonEvent(RTSEventType event) {
        this.event = event;
    }

    public RTSEventType getEvent() {
        return event;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }
}
