/*
 * Ranks the device into three levels from ActivityManager memory figures, using the context stored
 * in CallStatsKeys.
 */
package com.netease.nrtc.device;

import android.app.ActivityManager;
import android.content.Context;

import com.netease.nrtc.engine.impl.CallStatsKeys;

/**
 * How much audio processing the device can carry.
 */
public class AudioCapability {

    /**
     * 1 low (a low-RAM device), 2 mid (memory class under 128 MB), 3 high; 3 before the engine has a
     * context.
     */
    public static int getDeviceLevel() {
        Context context = CallStatsKeys.appContext;
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 3;
        }
        if (am.isLowRamDevice()) {
            return 1;
        }
        // getMemoryClass is the per-app heap in MB, so 96 gives 2 and 256 gives 3. The low-RAM
        // check runs first and wins whatever the memory class.
        return am.getMemoryClass() < 128 ? 2 : 3;
    }
}
