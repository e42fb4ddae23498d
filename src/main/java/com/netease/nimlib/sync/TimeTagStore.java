/*
 * Writes a sync time tag into a SharedPreferences file named after the signed-in account, so each
 * account keeps its own tags. apply updates memory at once and writes to disk later.
 */
package com.netease.nimlib.sync;

import android.content.Context;

import com.netease.nimlib.SdkContext;

/**
 * The signed-in account's sync time tags, one per key.
 */
public class TimeTagStore {

    public static void saveTimeTag(String key, long timeTag) {
        SdkContext.getContext().getSharedPreferences("nim_time_tag_" + SdkContext.getAccount(), Context.MODE_PRIVATE)
                .edit().putLong(key, timeTag).apply();
    }
}
