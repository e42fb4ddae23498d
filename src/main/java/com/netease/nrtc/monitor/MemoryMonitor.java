/*
 * Samples the app's total PSS and the device's available memory through ActivityManager, each as a
 * job posted to the task manager handler. The latest results are kept in volatile fields that the
 * getters read from any thread. Because sample only posts the jobs, the values it logs every 30th
 * tick come from earlier samples.
 */
package com.netease.nrtc.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.CallStatsKeys;
import com.netease.nrtc.task.TaskManager;

import java.lang.ref.SoftReference;
import java.util.Locale;

public class MemoryMonitor {
    private volatile long appMemory = 0;
    private volatile long availMemory = 0;
    /**
     * Soft reference; the manager is looked up again from the context if it has been cleared.
     */
    private SoftReference<ActivityManager> activityManagerRef = new SoftReference<>(null);
    private ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    /**
     * Queries only this process, so the result array has at most one entry.
     */
    private int[] pids = new int[]{android.os.Process.myPid()};
    private int tickCount = 0;
    private final Handler handler = TaskManager.getInstance().getHandler();

    MemoryMonitor() {
    }

    private void fetchAppMemory(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = getActivityManager(context);
                Debug.MemoryInfo[] memInfoArray = am.getProcessMemoryInfo(pids);
                if (memInfoArray != null && memInfoArray.length > 0) {
                    // getTotalPss is in kB, and integer division gives MB, e.g. 153600 → 150.
                    appMemory = memInfoArray[0].getTotalPss() / 1024;
                } else {
                    appMemory = 0;
                }
            }
        });
    }

    private void fetchAvailMemory(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActivityManager am = getActivityManager(context);
                am.getMemoryInfo(memoryInfo);
                // Bytes to MB by integer division, e.g. 2147483648 → 2048.
                availMemory = memoryInfo.availMem / 1024 / 1024;
            }
        });
    }

    private ActivityManager getActivityManager(Context context) {
        ActivityManager am = activityManagerRef.get();
        if (am == null) {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManagerRef = new SoftReference<>(am);
        }
        return am;
    }

    public void sample() {
        // Both jobs use the static application context held in CallStatsKeys.
        fetchAppMemory(CallStatsKeys.appContext);
        fetchAvailMemory(CallStatsKeys.appContext);
        if (TickCounter.ticks % 30 == 0) {
            Trace.info("MemoryMonitor", String.format(Locale.US, "memory monitor stats [app memory use: %s mb, total memory available: %s mb]",
                    appMemory, availMemory));
        }
    }

    public long getAppMemory() {
        return appMemory;
    }


    public long getAvailMemory() {
        return availMemory;
    }
}
