// Stand-in for the outside Mob core's grant check: reads the answer that Sdk.submitGrantResult recorded.
package com.mob.core.authorize.check;

import android.content.Context;

import com.mob.Sdk;

public class GrantChecker {
    private final Context context;

    public GrantChecker(Context context) {
        this.context = context;
    }

    /** False until the user's accept is recorded. */
    public boolean isGranted() {
        return context.getSharedPreferences(Sdk.GRANT_PREFS, Context.MODE_PRIVATE).getBoolean("granted", false);
    }
}
