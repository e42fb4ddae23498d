/*
 * Writes a zip archive of a directory tree by walking it recursively. add() recurses into anything
 * that lists children, and writes each plain file as one entry named by its path below the root.
 */
package com.netease.nrtc.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ReportUtils {
    /**
     * Zips the files under dir (paths relative to it) into zipPath.
     */
    public static void zip(String dir, String zipPath) throws IOException {
        File root = new File(dir);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The root gets the empty name, so its children sit at the top level of the archive.
            add(out, root, "");
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        // listFiles returns null for plain files and for missing paths, so only directories
        // recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // For example, the file dir/logs/a.txt becomes the entry logs/a.txt; the separator
                // is always '/'.
                add(out, child, name.isEmpty() ? child.getName() : name + "/" + child.getName());
            }
        } else if (file.isFile()) {
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        }
    }
}
