package com.netease.nimlib.rts;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.Observer;

/**
 * 实时会话的信令事件
 */
@ServiceInterface
public interface RTSObserver {
    void observeEvent(Observer<SessionEvent> observer, boolean register);
}
