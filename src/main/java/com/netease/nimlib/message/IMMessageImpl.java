/*
 * Plain message holder whose package-private fields are filled by MessageBuilder and MessageDao.
 * Other code reads it through getters and can change only content and attachment, which
 * MessageDao.saveMessage stores in the content and attach columns.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.avchat.AVChatRecord;

/**
 * A message of a session (session type 0 is one-to-one), kept in msghistory by uuid.
 */
public final class IMMessageImpl {
    String uuid;
    String sessionId;
    int sessionType;
    String fromAccount;
    long time;
    String content;
    AVChatRecord attachment;

    public String getUuid() {
        return uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSessionType() {
        return sessionType;
    }

    public long getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setAttachment(AVChatRecord attachment) {
        this.attachment = attachment;
    }
}
