package imserver;

// Stand-in for the IM server's AV-chat pushes to the signed-in client.

import com.netease.nimlib.avchat.AVChatObserver;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;

import java.util.Map;

public class AVChatObserverStub implements AVChatObserver {

    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        AVChatServer.calleeAckObservers.register(observer, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        AVChatServer.controlObservers.register(observer, register);
    }

    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        AVChatServer.hangUpObservers.register(observer, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register) {
        AVChatServer.onlineAckObservers.register(observer, register);
    }

    @Override
    public void observeUserAccountUidMappingNotification(Observer<Map<String, Long>> observer, boolean register) {
        AVChatServer.uidMappingObservers.register(observer, register);
    }
}
