/*
 * Static holders shared by the whole process, with no synchronization: the application context,
 * the logged-in account, and the room info that MainActivity caches and LogoutHelper clears.
 */
package com.netease.nim.musiceducation.app;

import android.content.Context;

import com.netease.nim.musiceducation.protocol.model.RoomInfo;

/**
 * 全局缓存：应用上下文、当前帐号和当前课堂的房间信息
 */
public class AppCache {
    private static Context context;
    private static String account;
    private static RoomInfo roomInfo;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Storing the application context instead of the caller means no Activity is kept alive
        // past its own life.
        AppCache.context = context.getApplicationContext();
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        AppCache.account = account;
    }

    public static RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public static void setRoomInfo(RoomInfo roomInfo) {
        AppCache.roomInfo = roomInfo;
    }
}
