/*
 * Opens a version 1 SQLite database with two tables, each with an autoincrement id: user rows hold
 * accid, userType and nimid, and ban rows hold a banId.
 */
package com.netease.nim.musiceducation.common.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "music_education.db";
    private static final int VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes both statements harmless if the tables already exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS user(id INTEGER PRIMARY KEY AUTOINCREMENT, accid TEXT, userType INTEGER, nimid TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ban(id INTEGER PRIMARY KEY AUTOINCREMENT, banId TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
