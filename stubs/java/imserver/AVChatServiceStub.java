package imserver;

// Stand-in for the IM server's AV-chat requests of the signed-in client (the app's AVChatManagerImpl).

import com.netease.nimlib.avchat.AVChatChannelInfoImpl;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatService;
import com.netease.nimlib.avchat.KeepCallingResult;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AVChatServiceStub implements AVChatService {

    @Override
    public AbortableFuture<AVChatDataImpl> call(String account, AVChatType type, AVChatNotifyOption option, String extra) {
        StubFuture<AVChatDataImpl> future = new StubFuture<>();
        AVChatServer.call(AVChatServer.local(), account, type, future);
        return future;
    }

    @Override
    public InvocationFuture<Void> accept(AVChatDataImpl data, String extra) {
        return answer(data, true);
    }

    @Override
    public InvocationFuture<Void> reject(AVChatDataImpl data, String extra) {
        return answer(data, false);
    }

    private static InvocationFuture<Void> answer(AVChatDataImpl data, boolean agree) {
        StubFuture<Void> future = new StubFuture<>();
        int code = AVChatServer.local() == null ? AVChatServer.NOT_SIGNED_IN : AVChatServer.answer(data.getChatId(), AVChatServer.local(), agree);
        complete(future, code);
        return future;
    }

    private static void complete(StubFuture<Void> future, int code) {
        if (code == 200) {
            future.success(null);
        } else {
            future.fail(code);
        }
    }

    @Override
    public InvocationFuture<Void> hangUp(long chatId) {
        StubFuture<Void> future = new StubFuture<>();
        AVChatServer.hangUp(chatId, AVChatServer.local());
        future.success(null);
        return future;
    }

    @Override
    public InvocationFuture<Void> sendControlCommand(long chatId, byte command) {
        StubFuture<Void> future = new StubFuture<>();
        complete(future, AVChatServer.local() == null ? AVChatServer.NOT_SIGNED_IN : AVChatServer.control(chatId, AVChatServer.local(), command));
        return future;
    }

    @Override
    public InvocationFuture<KeepCallingResult> sendKeepCallingNotifyToIOS(AVChatDataImpl data) {
        StubFuture<KeepCallingResult> future = new StubFuture<>();
        AVChatServer.Chat chat = AVChatServer.chats.get(data.getChatId());
        if (chat == null || chat.ended) {
            future.fail(AVChatServer.NOT_FOUND);
        } else {
            AVChatServer.keepCallingNotices.add(chat.id);
            future.success(new KeepCallingResult(AVChatServer.ringing(chat)));
        }
        return future;
    }

    @Override
    public InvocationFuture<AVChatChannelInfoImpl> createChannelByName(String channelName, boolean recorded, String extra) {
        StubFuture<AVChatChannelInfoImpl> future = new StubFuture<>();
        if (AVChatServer.local() == null) {
            future.fail(AVChatServer.NOT_SIGNED_IN);
        } else if (AVChatServer.createRoom(channelName) < 0) {
            future.fail(AVChatServer.NAME_TAKEN);
        } else {
            future.success(new AVChatChannelInfoImpl(channelName));
        }
        return future;
    }

    @Override
    public AbortableFuture<AVChatDataImpl> joinChannelByName(String channelName, boolean recorded, String extra) {
        StubFuture<AVChatDataImpl> future = new StubFuture<>();
        String self = AVChatServer.local();
        long id = self == null ? -1 : AVChatServer.joinRoom(channelName, self);
        if (self == null) {
            future.fail(AVChatServer.NOT_SIGNED_IN);
        } else if (id < 0) {
            future.fail(AVChatServer.NOT_FOUND);
        } else {
            AVChatDataImpl data = new AVChatDataImpl(id, self, AVChatType.UNKNOWN);
            data.setPeerUid(AVChatServer.uidOf(self));
            data.setUserAccountUidMap(new HashMap<>(AVChatServer.roomMembers.get(id)));
            data.setSessionName(AVChatServer.channelConfig(id));
            data.setMultiSession(true);
            future.success(data);
        }
        return future;
    }

    @Override
    public void queryUserAccountUidMapping(String channelName, List<Long> uids) {
        AVChatServer.uidMappingObservers.notify(AVChatServer.mapUids(new ArrayList<>(uids)));
    }

    @Override
    public void uploadNetDetectResult(String report) {
        AVChatServer.netDetectReports.add(report);
    }
}
