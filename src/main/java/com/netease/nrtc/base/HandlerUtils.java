/*
 * Stops Looper threads given a Handler or Looper. On API 18 and above it uses quitSafely, so
 * messages already due are still handled; older releases fall back to quit.
 */
package com.netease.nrtc.base;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtils {

    /**
     * Posts the quit as a message, so work queued earlier on this handler runs first. Any
     * exception from getLooper or post is swallowed.
     */
    public static void postQuitTo(Handler h) {
        if (h != null) {
            try {
                Looper looper = h.getLooper();
                h.post(looper::quit);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    public static void quitLooper(Looper looper) {
        if (looper != null) {
            if (DeviceInfo.isAtLeastApi18()) {
                looper.quitSafely();
            } else {
                looper.quit();
            }
        }
    }

    public static void quitLooperOf(Handler handler) {
        if (handler != null) {
            if (DeviceInfo.isAtLeastApi18()) {
                handler.getLooper().quitSafely();
            } else {
                handler.getLooper().quit();
            }
        }
    }
}
