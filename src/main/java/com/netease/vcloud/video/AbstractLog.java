/*
 * Static logging front end that forwards each level call (d, e, i, v, w) to one VcloudLog sink
 * installed by init. Until init receives a non-null sink, every call is silently dropped, so
 * anything logged before init is lost.
 */
package com.netease.vcloud.video;

public class AbstractLog {
    public interface VcloudLog {
        void d(String tag, String message);

        void e(String tag, String message);

        void e(String tag, String message, Throwable error);

        void i(String tag, String message);

        void v(String tag, String message);

        void w(String tag, String message);

        void w(String tag, String message, Throwable error);
    }

    /**
     * Shared by every caller in the process; null means logging is off.
     */
    private static VcloudLog mLog = null;

    public static void d(String tag, String message) {
        if (mLog != null) {
            mLog.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (mLog != null) {
            mLog.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable error) {
        if (mLog != null) {
            mLog.e(tag, message, error);
        }
    }

    public static void i(String tag, String message) {
        if (mLog != null) {
            mLog.i(tag, message);
        }
    }

    /**
     * Replaces any earlier sink; passing null turns all logging off again.
     */
    public static void init(VcloudLog log) {
        mLog = log;
    }

    public static void v(String tag, String message) {
        if (mLog != null) {
            mLog.v(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (mLog != null) {
            mLog.w(tag, message);
        }
    }

    public static void w(String tag, String message, Throwable error) {
        if (mLog != null) {
            mLog.w(tag, message, error);
        }
    }
}
