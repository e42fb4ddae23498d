package imserver;

// Stand-in for the IM server's custom-notification push.

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

public class MsgServiceObserveStub implements MsgServiceObserve {

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        ImServer.customNotificationObservers.register(observer, register);
    }
}
