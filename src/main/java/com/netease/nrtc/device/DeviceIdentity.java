/*
 * A lazily created singleton that holds the id from DeviceUtils.getDeviceId.
 */
package com.netease.nrtc.device;

import android.content.Context;

import com.netease.nrtc.base.device.DeviceUtils;

/**
 * The device's identity as the reporters send it.
 */
public class DeviceIdentity {
    private static DeviceIdentity instance;
    private final String compatId;

    private DeviceIdentity(Context context) {
        compatId = DeviceUtils.getDeviceId(context);
    }

    public static synchronized DeviceIdentity getInstance(Context context) {
        if (instance == null) {
            // The application context is used when present. The first call fixes the instance for
            // the process, and later contexts are ignored.
            instance = new DeviceIdentity(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String getCompatId() {
        return compatId;
    }
}
