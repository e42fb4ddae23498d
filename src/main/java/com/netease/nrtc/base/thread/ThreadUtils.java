/*
 * Handler and thread helpers: a lazily created main-thread Handler, run-now-or-post dispatch,
 * posting that tolerates null, and bounded waits on threads and latches.
 */
package com.netease.nrtc.base.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers for running work on handlers and waiting on threads.
 */
public class ThreadUtils {
    private static volatile Handler mainHandler;

    /**
     * Double-checked locking; volatile ensures other threads never see a half-built handler.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            synchronized (ThreadUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    /**
     * Runs the task at once when the caller is on the handler's looper, else posts it.
     */
    public static void runOnHandler(Handler handler, Runnable r) {
        if (handler == null || r == null) {
            return;
        }
        // On the handler's own looper the task runs inline, before this method returns. From
        // another thread it is queued and runs later.
        if (handler.getLooper() == Looper.myLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public static void runOnUiThread(Runnable r) {
        runOnHandler(getHandler(), r);
    }

    public static boolean post(Handler handler, Runnable r) {
        return handler != null && handler.post(r);
    }

    /**
     * Returns false for a null handler or when the handler refuses the post.
     */
    public static boolean postDelayed(Handler handler, Runnable r, long delayMs) {
        return handler != null && handler.postDelayed(r, delayMs);
    }

    /**
     * Waits up to timeoutMs for the thread to end; true when it has.
     */
    public static boolean waitFor(Thread thread, long timeoutMs) {
        if (thread == null) {
            return true;
        }
        try {
            // A timeout of 0 makes join wait with no limit.
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The result comes from isAlive, so an interrupted wait reports false while the thread
        // still runs.
        return !thread.isAlive();
    }

    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        boolean interrupted = false;
        long deadline = System.currentTimeMillis() + timeoutMs;
        boolean done = false;
        while (true) {
            try {
                // Each retry waits only the time left before the deadline. With 1000 ms and an
                // interrupt at 400 ms, the next wait is about 600 ms. The interrupt flag is
                // restored after the loop.
                done = latch.await(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return done;
    }
}
