package com.netease.nimlib.message;

import com.netease.nimlib.ChatState;
import com.netease.nimlib.SdkContext;

import java.util.Iterator;
import java.util.List;

public final class MessageHelper {

    /** Drops the messages already kept; true when any new one is left. */
    public static boolean acceptMessages(List<IMMessageImpl> messages) {
        Iterator<IMMessageImpl> it = messages.iterator();
        while (it.hasNext()) {
            if (MessageDao.queryMessageByUuid(it.next().uuid) != null) {
                it.remove();
            }
        }
        return !messages.isEmpty();
    }

    /** A received message from someone else counts as unread unless its session is open. */
    public static boolean shouldCountUnread(IMMessageImpl msg, boolean received) {
        return received && !String.valueOf(msg.fromAccount).equals(SdkContext.getAccount())
                && !msg.sessionId.equals(ChatState.getChattingAccount());
    }

    /** Makes the message its session's last one, adding unread to the count, and keeps it. */
    public static RecentContactImpl updateRecentContact(IMMessageImpl msg, int unread) {
        RecentContactImpl contact = MessageDao.queryRecentContact(msg.sessionId, msg.sessionType);
        if (contact == null) {
            contact = new RecentContactImpl();
            contact.sessionId = msg.sessionId;
            contact.sessionType = msg.sessionType;
        }
        contact.lastUuid = msg.uuid;
        contact.time = msg.time;
        contact.unreadCount += unread;
        MessageDao.saveRecentContact(contact);
        return contact;
    }

    /** A new message counts one unread; an update of the session's last message keeps the count. */
    public static RecentContactImpl buildRecentContact(IMMessageImpl msg) {
        RecentContactImpl contact = MessageDao.queryRecentContact(msg.sessionId, msg.sessionType);
        boolean update = contact != null && msg.uuid.equals(contact.lastUuid);
        return updateRecentContact(msg, !update && shouldCountUnread(msg, true) ? 1 : 0);
    }
}
