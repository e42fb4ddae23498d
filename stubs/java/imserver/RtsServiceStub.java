package imserver;

// Stand-in for the IM server's RTSService: requests of the signed-in account, answered by RtsServer.

import com.netease.nimlib.rts.KeepCallingResult;
import com.netease.nimlib.rts.RTSService;
import com.netease.nimlib.rts.RTSSessionInfo;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RtsServiceStub implements RTSService {

    @Override
    public AbortableFuture<RTSSessionInfo> createSession1(List<RTSTunnelType> tunnelTypes, String callee, RTSNotifyOption notifyOption) {
        StubFuture<RTSSessionInfo> future = new StubFuture<>();
        String self = RtsServer.self();
        RtsServer.Channel channel = self == null ? null : RtsServer.start(self, callee, tunnelTypes, notifyOption);
        if (self == null) {
            future.fail(AVChatServer.NOT_SIGNED_IN);
        } else if (channel == null) {
            future.fail(AVChatServer.NOT_FOUND);
        } else {
            future.success(channel.infoFor(self));
        }
        return future;
    }

    @Override
    public InvocationFuture<Void> acceptSession1(RTSSessionInfo session) {
        return answer(RtsServer.self() != null && RtsServer.answer(session.getChannelId(), RtsServer.self(), true));
    }

    @Override
    public InvocationFuture<Void> rejectSession1(RTSSessionInfo session) {
        if (RtsServer.self() != null) {
            RtsServer.answer(session.getChannelId(), RtsServer.self(), false);
        }
        return answer(RtsServer.self() != null);
    }

    @Override
    public InvocationFuture<Void> hangUpSession1(long channelId) {
        if (RtsServer.self() != null) {
            RtsServer.hangUp(channelId, RtsServer.self());
        }
        return answer(RtsServer.self() != null);
    }

    @Override
    public InvocationFuture<Void> sendControlCommand(long channelId, byte type, String commandInfo) {
        return answer(RtsServer.self() != null && RtsServer.control(channelId, RtsServer.self(), commandInfo));
    }

    @Override
    public InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(RTSSessionInfo session) {
        StubFuture<KeepCallingResult> future = new StubFuture<>();
        RtsServer.Channel channel = RtsServer.channels.get(session.getChannelId());
        if (channel == null || RtsServer.self() == null) {
            future.fail(AVChatServer.NOT_FOUND);
        } else {
            RtsServer.keepCallingNotices.add(channel.id);
            Map<String, Long> ringing = channel.ringingFor(RtsServer.self());
            future.success(new KeepCallingResult(!ringing.isEmpty(), ringing));
        }
        return future;
    }

    @Override
    public void queryUserAccounts(String sessionName, List<Long> userIds) {
        RtsServer.mapAccounts(sessionName, new ArrayList<>(userIds));
    }

    @Override
    public InvocationFuture<Void> createSession2(String sessionName, String sessionDesc) {
        StubFuture<Void> future = new StubFuture<>();
        if (RtsServer.self() == null) {
            future.fail(AVChatServer.NOT_SIGNED_IN);
        } else if (!RtsServer.create(sessionName)) {
            future.fail(AVChatServer.NAME_TAKEN);
        } else {
            future.success(null);
        }
        return future;
    }

    @Override
    public AbortableFuture<RTSSessionInfo> joinSession2(String sessionName) {
        StubFuture<RTSSessionInfo> future = new StubFuture<>();
        RTSSessionInfo info = RtsServer.self() == null ? null : RtsServer.join(sessionName, RtsServer.self());
        if (RtsServer.self() == null) {
            future.fail(AVChatServer.NOT_SIGNED_IN);
        } else if (info == null) {
            future.fail(AVChatServer.NOT_FOUND);
        } else {
            future.success(info);
        }
        return future;
    }

    private static InvocationFuture<Void> answer(boolean ok) {
        StubFuture<Void> future = new StubFuture<>();
        if (ok) {
            future.success(null);
        } else {
            future.fail(RtsServer.self() == null ? AVChatServer.NOT_SIGNED_IN : AVChatServer.NOT_FOUND);
        }
        return future;
    }
}
