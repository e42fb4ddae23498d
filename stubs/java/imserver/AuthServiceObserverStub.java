package imserver;

// Stand-in for the IM server's online-status push.

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

public class AuthServiceObserverStub implements AuthServiceObserver {

    @Override
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        ImServer.onlineStatusObservers.register(observer, register);
    }
}
