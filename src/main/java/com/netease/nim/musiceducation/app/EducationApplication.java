/*
 * At process start, sets up the global context and logging, then gives any saved account and token
 * to the SDK so that an earlier login can be resumed.
 */
package com.netease.nim.musiceducation.app;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nim.musiceducation.AuthPreferences;
import com.netease.nim.musiceducation.R;
import com.netease.nim.musiceducation.common.LogUtil;
import com.netease.nimlib.SdkContext;
import com.netease.nimlib.sdk.auth.LoginInfo;

public class EducationApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run first, because AuthPreferences reads through AppCache's context.
        AppCache.setContext(this);
        LogUtil.init(getFilesDir().getAbsolutePath() + "/app_log", Log.INFO);

        LoginInfo loginInfo = getLoginInfo();
        SdkContext.init(this, getString(R.string.app_key), loginInfo);
        if (loginInfo != null) {
            AppCache.setAccount(loginInfo.getAccount());
        }
        LogUtil.app("application start, saved account: " + (loginInfo != null));
    }

    private LoginInfo getLoginInfo() {
        String account = AuthPreferences.getUserAccount();
        String token = AuthPreferences.getUserToken();
        // Both values must be non-empty. LogoutHelper stores an empty token, so after a logout
        // this returns null.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(token)) {
            return new LoginInfo(account, token);
        }
        return null;
    }
}
