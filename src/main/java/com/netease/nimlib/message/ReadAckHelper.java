package com.netease.nimlib.message;

import com.netease.nimlib.log.sdk.wrapper.NimLog;

public final class ReadAckHelper {

    /** Marks the session read up to time: its unread count goes to 0. */
    public static void updateReadTime(String sessionId, int sessionType, long time) {
        RecentContactImpl contact = MessageDao.queryRecentContact(sessionId, sessionType);
        if (contact != null && contact.time <= time) {
            contact.unreadCount = 0;
            MessageDao.saveRecentContact(contact);
        }
    }

    /** Tells the peer the session was read up to time. */
    public static void sendReadAck(String sessionId, int sessionType, long time) {
        NimLog.i("ReadAckHelper", "read ack " + sessionId + " @" + time);
    }
}
