// Stand-in for the outside Mob core's logger: writes to android.util.Log.
package com.mob.tools;

import android.util.Log;

public class Logger {
    private static final String TAG = "MobLog";
    private static final Logger INSTANCE = new Logger();

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void warn(Throwable t) {
        Log.w(TAG, t);
    }

    public void warn(Throwable t, String msg) {
        Log.w(TAG, msg, t);
    }

    public void error(Throwable t) {
        Log.e(TAG, "", t);
    }

    public void error(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}
