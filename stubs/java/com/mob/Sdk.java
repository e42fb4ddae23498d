// Stand-in for the outside Mob core's Sdk: the application context and the user's recorded privacy-grant answer.
package com.mob;

import android.app.ActivityThread;
import android.content.Context;

import com.mob.core.authorize.check.GrantChecker;

public class Sdk {
    public static final String GRANT_PREFS = "mob_grant";

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }

    /** Records the answer as given; nothing here grants on its own. */
    public static void submitGrantResult(boolean granted, String grantInfo, Callback<Void> callback) {
        getContext().getSharedPreferences(GRANT_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("granted", granted).putString("info", grantInfo).apply();
        if (callback != null) callback.onSuccess(null);
    }

    /** True once the user's accept is recorded. */
    public static boolean isAvailable() {
        return new GrantChecker(getContext()).isGranted();
    }
}
