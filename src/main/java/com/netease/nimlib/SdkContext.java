/*
 * Static holder of the IM client's host state that every part of the client shares. init stores
 * the context and app key and may start an automatic login. The signed-in account is set
 * separately through setAccount, and DatabaseManager reads it to choose the database file.
 */
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * What the IM client knows of its host: context, app key, signed-in account, options.
 */
public class SdkContext {

    private static Context context;

    private static String appKey;

    private static volatile String account;

    /**
     * One shared SdkOptions; a change to its fields is seen by every reader.
     */
    private static SdkOptions options = new SdkOptions();

    /**
     * Called by the application at start, before the first AV chat or RTS use. A saved LoginInfo
     * (may be null) signs in again automatically.
     */
    public static void init(Context context, String appKey, LoginInfo savedLogin) {
        // The application context outlives any Activity passed in, so keeping it does not hold
        // that Activity; the given context is kept only when it has no application context.
        SdkContext.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SdkContext.appKey = appKey;
        if (savedLogin != null) {
            // The null callback means the result of this login is not reported here.
            NIMClient.getService(AuthService.class).login(savedLogin).setCallback(null);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        SdkContext.account = account;
    }

    public static SdkOptions getOptions() {
        return options;
    }
}
