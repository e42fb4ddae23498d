package com.netease.nimlib.sdk.event;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.event.model.Event;

import java.util.List;

/**
 * 事件订阅服务观察者接口
 *
 */
@ServiceInterface
public interface EventSubscribeServiceObserver {

    /**
     * 事件变更通知
     *
     * @param observer 变更通知回调
     * @param register true为注册，false为注销
     */
    void observeEventChanged(Observer<List<Event>> observer, boolean register);
}
