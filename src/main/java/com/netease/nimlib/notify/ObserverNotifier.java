package com.netease.nimlib.notify;

import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.sdk.Observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the registered observers of new messages and changed recent contacts.
 */
public final class ObserverNotifier {

    private static final CopyOnWriteArraySet<Observer<RecentContactImpl>> recentContactObservers = new CopyOnWriteArraySet<>();

    private static final CopyOnWriteArraySet<Observer<List<IMMessageImpl>>> messageObservers = new CopyOnWriteArraySet<>();

    public static void observeRecentContact(Observer<RecentContactImpl> observer, boolean register) {
        if (register) {
            recentContactObservers.add(observer);
        } else {
            recentContactObservers.remove(observer);
        }
    }

    public static void observeReceiveMessage(Observer<List<IMMessageImpl>> observer, boolean register) {
        if (register) {
            messageObservers.add(observer);
        } else {
            messageObservers.remove(observer);
        }
    }

    public static void notifyRecentContact(RecentContactImpl contact) {
        if (contact == null) {
            return;
        }
        for (Observer<RecentContactImpl> observer : recentContactObservers) {
            observer.onEvent(contact);
        }
    }

    public static void notifyReceivedMessages(List<IMMessageImpl> messages) {
        for (Observer<List<IMMessageImpl>> observer : messageObservers) {
            observer.onEvent(messages);
        }
    }
}
