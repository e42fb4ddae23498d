/*
 * A common event that adds a tunReady flag, false until setTunReady is called; the caller chooses
 * the event type when it constructs the event.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;

public class RTSCalleeAckEvent extends RTSCommonEvent {
    private boolean tunReady;

    public RTSCalleeAckEvent(RTSEventType event) {
        super(event);
    }

    public boolean isTunReady() {
        return tunReady;
    }

    public void setTunReady(boolean tunReady) {
        this.tunReady = tunReady;
    }
}
