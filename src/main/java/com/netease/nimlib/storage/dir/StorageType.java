/*
 * Subfolders of the app files directory; each path is relative and is joined by StorageManager.
 */
package com.netease.nimlib.storage.dir;

public enum StorageType {
    TYPE_LOG("nim/log");

    final String path;

    StorageType(String path) {
        this.path = path;
    }
}
