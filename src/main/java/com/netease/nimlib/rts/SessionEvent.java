package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

public final class SessionEvent {
    private final long channelId;
    private final RTSCommonEvent event;

    public SessionEvent(long channelId, RTSCommonEvent event) {
        this.channelId = channelId;
        this.event = event;
    }

    public long getChannelId() {
        return channelId;
    }

    public RTSCommonEvent getEvent() {
        return event;
    }
}
