/*
 * A lazy singleton that holds one Handler on a single background HandlerThread, so jobs posted
 * through it run one at a time, in posting order.
 */
package com.netease.nrtc.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for the engine's small jobs (requests, reports, monitors).
 */
public class TaskManager {
    private static TaskManager instance;
    private Handler handler;

    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * The thread is started on the first call and then kept. The method is synchronized so that
     * two first callers cannot start two threads.
     */
    public synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("nrtc-task");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
