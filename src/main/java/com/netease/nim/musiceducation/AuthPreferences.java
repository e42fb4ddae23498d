/*
 * Stores the last login account and token as strings in the private "auth" SharedPreferences,
 * which are read at startup for automatic login. apply writes in the background, and the getters
 * return null when nothing is stored.
 */
package com.netease.nim.musiceducation;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nim.musiceducation.app.AppCache;

/**
 * 保存登录帐号和token
 */
public class AuthPreferences {
    private static final String KEY_USER_ACCOUNT = "account";
    private static final String KEY_USER_TOKEN = "token";

    public static void saveUserAccount(String account) {
        getSharedPreferences().edit().putString(KEY_USER_ACCOUNT, account).apply();
    }

    public static String getUserAccount() {
        return getSharedPreferences().getString(KEY_USER_ACCOUNT, null);
    }

    public static void saveUserToken(String token) {
        getSharedPreferences().edit().putString(KEY_USER_TOKEN, token).apply();
    }

    public static String getUserToken() {
        return getSharedPreferences().getString(KEY_USER_TOKEN, null);
    }

    /**
     * Goes through AppCache's context, so it works only after EducationApplication has set that
     * context.
     */
    private static SharedPreferences getSharedPreferences() {
        return AppCache.getContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }
}
