/*
 * Singleton that hands out the NimDatabase of the current account and creates the schema when a
 * file is new. Each getDatabase call compares SdkContext's account and context with those the open
 * database was made for. On any difference it closes that database and opens the matching file, so
 * callers such as MessageDao fetch the database anew for every query.
 */
package com.netease.nimlib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.netease.nimlib.SdkContext;

/**
 * Opens the signed-in account's database (one file per account) and reopens it when the account
 * or the application context changes.
 */
public final class DatabaseManager {

    private static final DatabaseManager instance = new DatabaseManager();

    private String account;

    private Context context;

    private NimDatabase database;

    public static DatabaseManager getInstance() {
        return instance;
    }

    public synchronized NimDatabase getDatabase() {
        String current = SdkContext.getAccount();
        // The account is compared through String.valueOf, so with no account signed in it is
        // "null" and the file is nim_null.db. Switching from account a to account b closes
        // nim_a.db and opens nim_b.db.
        if (database == null || !String.valueOf(current).equals(account) || context != SdkContext.getContext()) {
            if (database != null) {
                // Closing first means that a NimDatabase kept from an earlier call no longer works
                // after a switch.
                database.close();
            }
            account = String.valueOf(current);
            context = SdkContext.getContext();
            database = new NimDatabase(new Helper(context, "nim_" + account + ".db").getWritableDatabase());
        }
        return database;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            // Schema version 1 with the default cursor factory; onCreate runs only when the file
            // is first created.
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // record_id is assigned by SQLite on insert and is the id that
            // AVChatRecord.setRecordId carries.
            db.execSQL("CREATE TABLE avchat(record_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, status INTEGER, direction INTEGER, record TEXT)");
            db.execSQL("CREATE TABLE msghistory(uuid TEXT PRIMARY KEY, session_id TEXT, session_type INTEGER, from_account TEXT, time INTEGER, content TEXT, attach TEXT)");
            // One row per session: the (session_id, session_type) key lets replace overwrite a
            // session's last message and unread count.
            db.execSQL("CREATE TABLE lstmsg(session_id TEXT, session_type INTEGER, uuid TEXT, time INTEGER, unread INTEGER, PRIMARY KEY(session_id, session_type))");
            db.execSQL("CREATE TABLE super_team(id TEXT PRIMARY KEY, name TEXT, member_limit INTEGER,"
                    + " announcement TEXT, introduce TEXT, verify_type INTEGER, extension TEXT, server_extension TEXT,"
                    + " icon TEXT, mute_mode INTEGER, invite_mode INTEGER, update_info_mode INTEGER,"
                    + " update_extension_mode INTEGER, bits INTEGER, valid_flag TEXT, member_flag TEXT)");
            db.execSQL("CREATE TABLE super_tuser(tid TEXT, account TEXT, nick TEXT, type INTEGER,"
                    + " extension TEXT, mute INTEGER, valid TEXT, PRIMARY KEY(tid, account))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
