/*
 * Service interface with one method that takes an observer of CustomNotification values and a
 * register flag.
 */
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

@ServiceInterface
public interface MsgServiceObserve {

    void observeCustomNotification(Observer<CustomNotification> observer, boolean register);
}
