/*
 * Makes sure a directory exists before files are written into it.
 */
package com.netease.nrtc.base;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Creates the directory and its parents; throws when it cannot be made.
     */
    public static void ensureDirectory(File dir) throws IOException {
        // isDirectory is checked again after mkdirs fails, because the directory may have been
        // created elsewhere in between, which still counts as success.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("can not create dir " + dir);
        }
    }
}
