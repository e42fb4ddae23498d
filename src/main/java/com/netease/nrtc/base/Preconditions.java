/*
 * Guards that throw on a failed check, plus a helper that logs a boolean call result through Trace
 * and hands it back unchanged.
 */
package com.netease.nrtc.base;

public final class Preconditions {

    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    /**
     * The message goes through String.valueOf, so a null message becomes the text "null" rather
     * than failing.
     */
    public static <T> T requireNonNull(T obj, Object message) {
        if (obj == null)
            throw new NullPointerException(String.valueOf(message));
        return obj;
    }

    public static void assertTrue(boolean result) {
        if (!result) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, Object message) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    /**
     * Returns its input so callers can log and return in one expression. True is logged at info
     * level and false at error level.
     */
    public static boolean logCallResult(boolean result, String tag, String method) {
        if (result) {
            Trace.info(tag, "call method [" + method + "] succeed.");
        } else {
            Trace.error(tag, "call method [" + method + "] failed.");
        }
        return result;
    }
}
