/*
 * Logs through a native tracer while at least one caller holds it, and through android.util.Log
 * otherwise. acquire and release keep a reference count under a lock. The first acquire creates
 * the native tracer and the release that brings the count back to zero disposes it, so calls
 * should come in pairs. Messages given without a uid pass -1.
 */
package com.netease.nrtc.base;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class Trace {
    /**
     * Guards refCount updates so that create and dispose run once per transition, even with
     * concurrent acquire and release.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static int refCount;

    public static void acquire() {
        try {
            lock.lock();

            refCount += 1;
            if (refCount == 1) {
                nativeCreate();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The uid reaches only the native path; Log output drops it.
     */
    public static void info(String tag, long uid, String text) {
        if (refCount > 0)
            nativeInfo(tag, uid, text);
        else
            Log.i(tag, text);
    }

    public static void info(String tag, String text) {
        info(tag, -1, text);
    }

    public static void release() {
        try {
            lock.lock();

            refCount -= 1;
            if (refCount == 0) {
                nativeDispose();

            } else if (refCount < 0) {
                refCount = 0;
            }
        } finally {
            lock.unlock();
        }
    }

    public static void error(String tag, long uid, String text) {
        if (refCount > 0)
            nativeError(tag, uid, text);
        else
            Log.e(tag, text);
    }

    public static void error(String tag, String text) {
        error(tag, -1, text);
    }

    public static void debug(String tag, long uid, String text) {
        if (refCount > 0)
            nativeDebug(tag, uid, text);
        else
            Log.d(tag, text);
    }

    public static void debug(String tag, String text) {
        debug(tag, -1, text);
    }

    public static void warn(String tag, long uid, String text) {
        if (refCount > 0)
            nativeWarn(tag, uid, text);
        else
            Log.w(tag, text);
    }

    public static void warn(String tag, String text) {
        warn(tag, -1, text);
    }

    public static native int nativeSetTraceFile(String folder, boolean append);

    public static native void nativeSetTraceFilter(int filter);

    static native void nativeCreate();

    static native void nativeDispose();

    static native void nativeInfo(String tag, long uid, String text);

    static native void nativeError(String tag, long uid, String text);

    static native void nativeDebug(String tag, long uid, String text);

    static native void nativeWarn(String tag, long uid, String text);
}
