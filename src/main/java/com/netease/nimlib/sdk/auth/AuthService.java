package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.AbortableFuture;

@ServiceInterface
public interface AuthService {

    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
