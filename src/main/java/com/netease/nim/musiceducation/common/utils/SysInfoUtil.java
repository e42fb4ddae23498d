/*
 * Looks at the top running task to tell whether this app has more than one screen stacked in it.
 */
package com.netease.nim.musiceducation.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SysInfoUtil {

    /**
     * 当前应用的任务栈中是否还有其他界面
     */
    public static boolean stackResumed(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        // When no task information is available, the method answers that there are no other
        // screens.
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo task = tasks.get(0);
        // Returns true only when all three hold: more than one activity, a base activity present,
        // and that base belonging to this package.
        return task.numActivities > 1 && task.baseActivity != null
                && context.getPackageName().equals(task.baseActivity.getPackageName());
    }
}
