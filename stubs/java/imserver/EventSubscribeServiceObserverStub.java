package imserver;

// Stand-in for the IM server's event push: online-state events of accounts signing in and out.

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;

import java.util.List;

public class EventSubscribeServiceObserverStub implements EventSubscribeServiceObserver {

    @Override
    public void observeEventChanged(Observer<List<Event>> observer, boolean register) {
        ImServer.eventObservers.register(observer, register);
    }
}
