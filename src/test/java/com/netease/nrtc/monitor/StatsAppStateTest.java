/*
 * Checks that the singleton AppStateMonitor tells its listeners about foreground changes. It
 * drives the process importance through Robolectric's ActivityManager shadow and advances the main
 * looper one second at a time so the monitor's periodic work can run.
 */
package com.netease.nrtc.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsAppStateTest {

    /**
     * Replaces the process list with a single entry for this process, carrying the given
     * importance.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.importance = importance;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /**
     * Runs one second of looper time, then sleeps so work on other threads can post back, then
     * drains whatever they posted.
     */
    private void passSecond() throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listenersHearForegroundChanges() throws Exception {
        List<Boolean> changes = new ArrayList<>();
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        monitor.addListener(changes::add);
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        monitor.start();
        passSecond();
        passSecond();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        passSecond();
        monitor.stop();
        // Two seconds spent in the foreground yield a single true, so listeners hear only changes
        // and not repeated states. Moving to cached then yields false.
        assertEquals(List.of(true, false), changes);
    }
}
