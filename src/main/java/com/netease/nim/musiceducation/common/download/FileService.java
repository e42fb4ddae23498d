/*
 * Stores user rows (accid, userType, nimid) and ban rows (banId) in a local SQLite database
 * through DBOpenHelper. Each method opens its own database handle and closes it before returning,
 * so callers need no open or close calls. The two read methods flatten rows into string lists with
 * a fixed number of entries per row.
 */
package com.netease.nim.musiceducation.common.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务Service层，对业务Service层进行封装，以方法的形式提供给页面访问。
 */
public class FileService{
    private DBOpenHelper openHelper;
    /**
     * Holds only the latest query's cursor; each read method assigns it and closes it before
     * returning.
     */
    private Cursor cursor;

    public FileService(Context context) {
        openHelper = new DBOpenHelper(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // Runs the helper's creation step explicitly each time a FileService is built, not only
        // when the database file is first created.
        openHelper.onCreate(db);
        db.close();
    }

    /**
     * 删除user表中的全部记录（不按accid过滤）
     *
     * @param accid
     */
        public void delete(String accid) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.execSQL("delete from user where id>=0");
        db.close();
    }

    /**
     * 保存用户记录
     *
     * @param accid
     * @param userType
     * @param nimid
     */
    public void save(String accid, int userType, String nimid) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // If execSQL throws, setTransactionSuccessful is never reached, so endTransaction rolls
        // the insert back and the exception propagates to the caller.
        db.beginTransaction();
        try {
            String sql = "insert into user(accid, userType, nimid) values(?,?,?)";
            Object[] bindArgs = {accid, userType, nimid};
            db.execSQL(sql, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 更新指定id的用户记录
     *
     * @param accid
     * @param userType
     * @param nimid
     * @param id
     */
    public void update(String accid, int userType, String nimid, String id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // id is bound as a string against the id column; if no row matches, nothing changes and
        // nothing signals it.
        db.execSQL("update user set accid=?, userType=?, nimid=? where id = ?", new Object[]{accid, userType, nimid, id});
        db.close();
    }

    /**
     * 保存班级记录
     *
     * @param banId
     */
    public void saveBan(String banId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "insert into ban(banId) values(?)";
            Object[] bindArgs = {banId};
            db.execSQL(sql, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 更新指定id的班级记录
     *
     * @param banId
     * @param id
     */
    public void updateBan(String banId, String id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.execSQL("update ban set banId=? where id=?", new Object[]{banId, id});
        db.close();
    }

    /**
     * 获取数据库中的数据
     */
    public List<String> getData() {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        cursor = db.rawQuery("select * from user", null);
        List<String> data = new ArrayList<>();
        // Each row adds four entries in the order userType, accid, id, nimid, so row k fills
        // indices 4k to 4k+3. For example, two rows give eight entries, and an empty table gives
        // an empty list.
        while (cursor.moveToNext()) {
            data.add(cursor.getInt(cursor.getColumnIndexOrThrow("userType")) + "");
            data.add(cursor.getString(cursor.getColumnIndexOrThrow("accid")));
            data.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")) + "");
            data.add(cursor.getString(cursor.getColumnIndexOrThrow("nimid")));
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * 获取数据库中的班级列表数据
     */
    public List<String> getBanData() {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        cursor = db.rawQuery("select * from ban", null);
        List<String> data = new ArrayList<>();
        // Each row adds two entries, banId then id, so row k sits at indices 2k and 2k+1. For
        // example, three rows give six entries.
        while (cursor.moveToNext()) {
            data.add(cursor.getString(cursor.getColumnIndexOrThrow("banId")));
            data.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")) + "");
        }
        cursor.close();
        db.close();
        return data;
    }
}
