/*
 * Reads and writes messages and recent contacts in the current account's database, fetching it
 * from DatabaseManager on every call so that an account switch takes effect at once. Message rows
 * are keyed by uuid and recent-contact rows by session id and type. Both saves use replace, so
 * saving again overwrites instead of adding a row.
 */
package com.netease.nimlib.message;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.avchat.AVChatRecord;
import com.netease.nimlib.database.DatabaseManager;

public final class MessageDao {

    public static IMMessageImpl queryMessageByUuid(String uuid) {
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT uuid, session_id, session_type, from_account, time, content, attach FROM msghistory WHERE uuid=?", uuid);
        // Stays null when no row has the uuid.
        IMMessageImpl msg = null;
        if (c.moveToNext()) {
            msg = new IMMessageImpl();
            msg.uuid = c.getString(0);
            msg.sessionId = c.getString(1);
            msg.sessionType = c.getInt(2);
            msg.fromAccount = c.getString(3);
            msg.time = c.getLong(4);
            msg.content = c.getString(5);
            // A NULL attach column means no attachment; stored text is read back with
            // AVChatRecord.fromJson, the reverse of saveMessage.
            msg.attachment = c.isNull(6) ? null : AVChatRecord.fromJson(c.getString(6));
        }
        c.close();
        return msg;
    }

    public static void saveMessage(IMMessageImpl msg) {
        ContentValues values = new ContentValues();
        values.put("uuid", msg.uuid);
        values.put("session_id", msg.sessionId);
        values.put("session_type", msg.sessionType);
        values.put("from_account", msg.fromAccount);
        values.put("time", msg.time);
        values.put("content", msg.content);
        // The attachment is stored as its toJson text, or as NULL when there is none.
        values.put("attach", msg.attachment == null ? null : msg.attachment.toJson(false));
        DatabaseManager.getInstance().getDatabase().replace("msghistory", null, values);
    }

    /** Stores the message's new content and attachment. */
    public static void updateMessage(IMMessageImpl msg, String content) {
        // The whole row is rewritten, so an attachment change already made on msg is saved as
        // well.
        msg.content = content;
        saveMessage(msg);
    }

    public static RecentContactImpl queryRecentContact(String sessionId, int sessionType) {
        Cursor c = DatabaseManager.getInstance().getDatabase().rawQuery(
                "SELECT uuid, time, unread FROM lstmsg WHERE session_id=? AND session_type=?", sessionId, String.valueOf(sessionType));
        RecentContactImpl contact = null;
        if (c.moveToNext()) {
            contact = new RecentContactImpl();
            contact.sessionId = sessionId;
            contact.sessionType = sessionType;
            contact.lastUuid = c.getString(0);
            contact.time = c.getLong(1);
            contact.unreadCount = c.getInt(2);
        }
        c.close();
        return contact;
    }

    /**
     * Package-private, so only code in this package records a session's last message and unread
     * count.
     */
    static void saveRecentContact(RecentContactImpl contact) {
        ContentValues values = new ContentValues();
        values.put("session_id", contact.sessionId);
        values.put("session_type", contact.sessionType);
        values.put("uuid", contact.lastUuid);
        values.put("time", contact.time);
        values.put("unread", contact.unreadCount);
        DatabaseManager.getInstance().getDatabase().replace("lstmsg", null, values);
    }
}
