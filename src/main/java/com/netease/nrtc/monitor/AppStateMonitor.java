/*
 * Polls this process's memory state once a second on the task manager handler and reports changes
 * between foreground and background to registered listeners. start resets the cached state and
 * schedules the first check, and each check reschedules itself until stop removes the pending
 * check and drops all listeners. Notifications are posted to the ThreadUtils handler, which copies
 * the listener list under the instance lock before running callbacks.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.os.Handler;

import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.task.TaskManager;

import java.util.LinkedList;
import java.util.List;

public class AppStateMonitor {

    /**
     * Each run checks the state and then queues itself again 1000 ms later, so one start keeps
     * polling until cancelled.
     */
    private Runnable checkTask = () -> {
        checkForeground();
        scheduleCheck(1000);
    };

    private static AppStateMonitor instance;
    private List<ForegroundListener> listeners = new LinkedList<>();
    private List<ForegroundListener> dispatchList = new LinkedList<>();
    /**
     * Last reported state; listeners are only notified when a poll differs from it.
     */
    private boolean isForeground;

    /**
     * Reused on every poll and filled in place by getMyMemoryState.
     */
    private ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();

    private AppStateMonitor() {
    }

    public static AppStateMonitor getInstance() {
        if (instance == null) {
            instance = new AppStateMonitor();
        }
        return instance;
    }

    /**
     * Removing first keeps at most one pending check; with no handler nothing is scheduled.
     */
    private void scheduleCheck(long delay) {
        Handler handler = TaskManager.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(checkTask);
        handler.postDelayed(checkTask, delay);
    }

    private void cancelCheck() {
        Handler handler = TaskManager.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(checkTask);
    }

    private void checkForeground() {
        ActivityManager.getMyMemoryState(processInfo);
        // Both foreground and visible importance count as foreground.
        boolean isFg = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        if (isFg == isForeground) {
            return;
        }
        isForeground = isFg;

        // Captured so the posted dispatch reports this transition even if a later poll changes
        // isForeground first.
        final boolean fg = isForeground;
        ThreadUtils.getHandler().post(() -> {
            synchronized (AppStateMonitor.this) {
                // The copy lets callbacks run without the lock, so listener changes during
                // dispatch do not touch the list being iterated.
                dispatchList.addAll(listeners);
            }
            for (ForegroundListener listener : dispatchList) {
                listener.onForegroundChanged(fg);
            }
            dispatchList.clear();
        });
    }

    public void addListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (AppStateMonitor.this) {
            // Removing first means a listener added twice appears once, moved to the end.
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    public void start() {
        // Resetting to false means the first poll after start notifies listeners if the app is
        // already foreground.
        isForeground = false;
        scheduleCheck(1000);
    }

    public void removeListener(ForegroundListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (AppStateMonitor.this) {
            listeners.remove(listener);
        }
    }

    public void stop() {
        cancelCheck();
        synchronized (AppStateMonitor.this) {
            listeners.clear();
        }
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }
}
