/*
 * Stores AV chat records in the avchat table, one row per channel id. Each row keeps the full
 * record as JSON beside its channel id, status and direction. saveRecord looks for an existing row
 * by channel id and replaces it, or inserts a new one; either way the record learns its row id.
 */
package com.netease.nimlib.avchat;

import android.content.ContentValues;
import android.database.Cursor;

import com.netease.nimlib.database.DatabaseManager;

public final class AVChatRecordDb {

    public static AVChatRecord loadRecord(long channelId) {
        AVChatRecord result = null;
        String sql = "SELECT record_id, record FROM avchat where channel_id='" + channelId + "'";
        Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(sql);
        if (cursor != null) {
            // Only the first matching row is read; if there is none the result stays null.
            if (cursor.moveToNext()) {
                result = AVChatRecord.fromJson(cursor.getString(1));
                result.setRecordId(cursor.getLong(0));
            }
            cursor.close();
        }
        return result;
    }

    public static void saveRecord(AVChatRecord record) {
        long dbId = 0;
        long channelId = record.getChannelId();
        String querySql;
        // Channel ids of 0 or less skip the lookup, so such records are always inserted as new
        // rows.
        if (channelId > 0) {
            querySql = "SELECT record_id FROM avchat where channel_id='" + channelId + "'";
            Cursor cursor = DatabaseManager.getInstance().getDatabase().rawQuery(querySql);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    dbId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        if (dbId == 0) {
            dbId = DatabaseManager.getInstance().getDatabase().insert("avchat", null,
                    toContentValues(record));
            record.setRecordId(dbId);
            return;
        }
        record.setRecordId(dbId);
        DatabaseManager.getInstance().getDatabase().replace("avchat", null,
                toContentValues(record));
    }

    private static ContentValues toContentValues(AVChatRecord record) {
        ContentValues values = new ContentValues();
        // record_id is left out until it is known, so an insert lets the database assign it, while
        // replace keeps the existing row id.
        if (record.getRecordId() > 0) {
            values.put("record_id", record.getRecordId());
        }
        values.put("channel_id", record.getChannelId());
        values.put("status", record.getState().getValue());
        // 1 marks an incoming record and 0 an outgoing one.
        values.put("direction", !record.isOutgoing() ? 1 : 0);
        values.put("record", record.toJson(false));
        return values;
    }
}
