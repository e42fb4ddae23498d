// Stand-in for the outside Mob core's activity delegate: a piece of UI run inside DelegateHostActivity.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityDelegate {
    static ActivityDelegate pending;
    protected Activity activity;

    /** Hands the delegate to a new DelegateHostActivity. */
    public static void show(Context context, ActivityDelegate delegate) {
        pending = delegate;
        context.startActivity(new Intent(context, DelegateHostActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
