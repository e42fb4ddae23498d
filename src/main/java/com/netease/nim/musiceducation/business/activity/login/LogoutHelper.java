/*
 * Ends the SDK session and clears the cached account and room. The stored token is set to empty,
 * so EducationApplication skips automatic login, while the saved account is kept.
 */
package com.netease.nim.musiceducation.business.activity.login;

import com.netease.nim.musiceducation.AuthPreferences;
import com.netease.nim.musiceducation.app.AppCache;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

/**
 * 注销帮助类
 */
public class LogoutHelper {

    public static void logout() {
        NIMClient.getService(AuthService.class).logout();
        AuthPreferences.saveUserToken("");
        AppCache.setAccount(null);
        clearRoomInfo();
    }

    public static void clearRoomInfo() {
        AppCache.setRoomInfo(null);
    }
}
