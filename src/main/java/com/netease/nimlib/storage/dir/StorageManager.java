/*
 * A singleton that maps a StorageType to a folder inside the app's internal files directory and
 * creates the folder on demand. SdkContext must hold a context before the first call.
 */
package com.netease.nimlib.storage.dir;

import com.netease.nimlib.SdkContext;

import java.io.File;

/**
 * The IM client's app-private directories.
 */
public class StorageManager {

    private static final StorageManager instance = new StorageManager();

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * Absolute path of the directory, created when missing, without a trailing separator.
     */
    public String getDirectory(StorageType type) {
        // type.path is relative, so TYPE_LOG resolves to the nim/log folder under getFilesDir().
        File dir = new File(SdkContext.getContext().getFilesDir(), type.path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
