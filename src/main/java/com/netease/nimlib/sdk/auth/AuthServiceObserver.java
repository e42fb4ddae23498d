/*
 * Declares one service interface through which callers hand an observer of StatusCode values along
 * with a register flag.
 */
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

@ServiceInterface
public interface AuthServiceObserver {

    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
