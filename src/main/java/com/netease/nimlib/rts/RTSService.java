package com.netease.nimlib.rts;

import com.netease.nimlib.annotation.ServiceInterface;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.List;

/**
 * 实时会话的信令服务
 */
@ServiceInterface
public interface RTSService {
    AbortableFuture<RTSSessionInfo> createSession1(List<RTSTunnelType> tunnelTypes, String callee, RTSNotifyOption notifyOption);

    InvocationFuture<Void> acceptSession1(RTSSessionInfo session);

    InvocationFuture<Void> rejectSession1(RTSSessionInfo session);

    InvocationFuture<Void> hangUpSession1(long channelId);

    InvocationFuture<Void> sendControlCommand(long channelId, byte type, String commandInfo);

    InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(RTSSessionInfo session);

    void queryUserAccounts(String sessionName, List<Long> userIds);

    InvocationFuture<Void> createSession2(String sessionName, String sessionDesc);

    AbortableFuture<RTSSessionInfo> joinSession2(String sessionName);
}
