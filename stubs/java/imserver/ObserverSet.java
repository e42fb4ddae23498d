package imserver;

// Stand-in part: the observers registered with the IM stand-in; events reach them on the main looper.

import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ObserverSet<T> {

    private final Set<Observer<T>> observers = new LinkedHashSet<>();

    public synchronized void register(Observer<T> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /** Sends the event to every observer registered when it is delivered. */
    public void notify(final T event) {
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                List<Observer<T>> targets;
                synchronized (ObserverSet.this) {
                    targets = new ArrayList<>(observers);
                }
                for (Observer<T> observer : targets) {
                    synchronized (ObserverSet.this) {
                        if (!observers.contains(observer)) {
                            continue;
                        }
                    }
                    observer.onEvent(event);
                }
            }
        });
    }
}
