/*
 * Returns a device id that is kept as UTF-8 text in a ".duid" file under the data directory
 * ResHelper reports, and reads and updates DeviceIdProvider.cachedDuid along the way. readDuid
 * does the work under a lock on the class. readDuidFor always reads the file and creates an id
 * when none is stored. createFallbackDuid makes a random id that touches neither the file nor the
 * cache.
 */
package com.mob.device;

import android.text.TextUtils;

import com.mob.Sdk;
import com.mob.core.Client;
import com.mob.tools.Logger;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads the device id kept in the app's files, or creates and keeps a new one.
 */
class DuidGenerator {

    private static File duidFile() {
        return new File(ResHelper.getDataDir(Sdk.getContext()), ".duid");
    }

    /**
     * @param useCache take DeviceIdProvider's cached id when there is one
     * @param create   create and keep a new id when none is stored
     */
    String readDuid(boolean useCache, boolean create) {
        // The cache is checked outside the lock, so a cached id comes back without the file being
        // opened.
        if (useCache && !TextUtils.isEmpty(DeviceIdProvider.cachedDuid)) {
            return DeviceIdProvider.cachedDuid;
        }
        // The lock is held across both the read and the create, so two callers cannot each write a
        // different new id.
        synchronized (DuidGenerator.class) {
            File file = duidFile();
            String duid = null;
            try {
                if (file.exists()) {
                    try (FileInputStream in = new FileInputStream(file)) {
                        duid = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    }
                }
                if (TextUtils.isEmpty(duid) && create) {
                    duid = UUID.randomUUID().toString();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(duid.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Throwable t) {
                // Any read or write failure is only logged. If the write fails after a UUID was
                // made, that id is still cached and returned.
                Logger.getInstance().warn(t);
            }
            if (!TextUtils.isEmpty(duid)) {
                DeviceIdProvider.cachedDuid = duid;
            }
            // An empty or missing id gives null and leaves the cache unchanged.
            return TextUtils.isEmpty(duid) ? null : duid;
        }
    }

    String readDuidFor(Client client) {
        return readDuid(false, true);
    }

    /** A fresh id that is not kept. */
    String createFallbackDuid() {
        return UUID.randomUUID().toString();
    }
}
