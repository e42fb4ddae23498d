package imserver;

// Stand-in for the IM server's RTS event push (RTSObserver).

import com.netease.nimlib.rts.RTSObserver;
import com.netease.nimlib.rts.SessionEvent;
import com.netease.nimlib.sdk.Observer;

public class RtsObserverStub implements RTSObserver {

    @Override
    public void observeEvent(Observer<SessionEvent> observer, boolean register) {
        RtsServer.eventObservers.register(observer, register);
    }
}
