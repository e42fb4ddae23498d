/*
 * Static entry point for SDK logging. Until initDateNLog stores a LogBase, every call goes
 * straight to logcat; afterwards calls go through that LogBase and so also to its file. info and
 * error are aliases of i and e.
 */
package com.netease.nimlib.log.sdk.wrapper;

import android.content.Context;
import android.util.Log;

import com.netease.nimlib.log.sdk.LogBase;
import com.netease.nimlib.log.sdk.LogInterceptor;
import com.netease.nimlib.log.sdk.NLogImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log api of the SDK: logcat, and the dated log file once initDateNLog has run.
 */
public class NimLog {

    private static volatile LogBase log;

    /**
     * Writes to dir/prefix_yyyyMMdd.log the lines whose android.util.Log priority is at least level.
     */
    public static void initDateNLog(Context context, String dir, String prefix, int level, int maxLength,
                                    int baseLength, boolean shrink, LogInterceptor interceptor) {
        // The date is taken once, at init, so the name stays the same for the life of this
        // LogBase: prefix nim gives nim_, the eight-digit day, and .log.
        String logName = prefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        NLogImpl impl = new NLogImpl();
        impl.setLevel(level);
        impl.init(dir, logName, maxLength, baseLength, 0, shrink, interceptor);
        // Published only after setLevel and init, so other threads never see a half-set-up writer;
        // volatile makes the write visible to them.
        log = impl;
    }

    public static LogBase getLog() {
        return log;
    }

    public static String buildMessage(String msg) {
        // Prefixes the current thread's name, so "hello" on main becomes "[main]hello".
        return "[" + Thread.currentThread().getName() + "]" + msg;
    }

    public static void i(String tag, String msg) {
        // Reading the field once keeps the null check and the call on the same writer, even if
        // initDateNLog runs meanwhile.
        LogBase l = log;
        if (l != null) {
            l.i(tag, msg);
        } else {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        LogBase l = log;
        if (l != null) {
            l.w(tag, msg);
        } else {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        LogBase l = log;
        if (l != null) {
            l.e(tag, msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }
}
