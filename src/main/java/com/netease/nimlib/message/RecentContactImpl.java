package com.netease.nimlib.message;

/**
 * A session's entry in the recent-contact list: its last message and unread count.
 */
public final class RecentContactImpl {
    String sessionId;
    int sessionType;
    String lastUuid;
    long time;
    int unreadCount;
}
