/*
 * Device facts used for reporting: a cached device id, the processor count, and a number read from
 * a text file.
 */
package com.netease.nrtc.base.device;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.UUID;

public class DeviceUtils {
    private static String deviceId;

    /**
     * ANDROID_ID, else a random id kept for the process; never null.
     */
    public static synchronized String getDeviceId(Context context) {
        // The id is cached in a static field under the class lock, so every later call returns the
        // first result whatever context it passes.
        if (deviceId == null) {
            String id = null;
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            // A missing or empty ANDROID_ID gives a random UUID as 32 hex digits without dashes.
            // It is not persisted, so a new process may get another.
            deviceId = id != null && !id.isEmpty() ? id : UUID.randomUUID().toString().replace("-", "");
        }
        return deviceId;
    }

    public static int getCpuCount() {
        // Never below 1, so callers can use it as a divisor or pool size.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * The first number in a text file, or -1 when it cannot be read.
     */
    public static long readLong(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            // Only the first line counts: "1800000" gives 1800000, while "12 34" or an empty file
            // gives -1.
            return line == null ? -1 : Long.parseLong(line.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
