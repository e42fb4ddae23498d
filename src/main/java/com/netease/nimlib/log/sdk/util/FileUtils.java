/*
 * File helpers for the log: appending text, cutting a file down to its tail, and splitting file
 * names. appendFile and shrink swallow every failure, so logging never throws from here.
 */
package com.netease.nimlib.log.sdk.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static void appendFile(String content, String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Opened in append mode and closed by try-with-resources after each call.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A file longer than maxLength keeps its last baseLength bytes, from the first whole line.
     */
    public static void shrink(String path, int maxLength, int baseLength) {
        try {
            File file = new File(path);
            if (!file.isFile() || file.length() <= maxLength) {
                return;
            }
            byte[] tail = new byte[baseLength];
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(raf.length() - baseLength);
                raf.readFully(tail);
                int start = 0;
                // Steps past the first newline so the kept text starts on a whole line: a tail of
                // "b\ncdef" gives start 2 and keeps "cdef".
                while (start < tail.length && tail[start++] != '\n') {
                }
                if (start == tail.length) {
                    // With no newline, or only one as the last byte, start reaches the end and the
                    // whole tail is kept.
                    start = 0;
                }
                raf.seek(0);
                raf.write(tail, start, tail.length - start);
                // Writing over the start and then truncating rewrites the file in place, without a
                // second file.
                raf.setLength(tail.length - start);
            }
        } catch (Exception ignored) {
        }
    }

    public static String getFileNameFromPath(String path) {
        // With no separator, lastIndexOf gives -1 and the whole path is returned; "dir/app.log"
        // gives "app.log".
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    public static boolean hasExtension(String fileName) {
        // A dot at index 0, as in .profile, is not an extension; the next two methods use the same
        // rule, so a.tar.gz splits into a.tar and gz.
        return fileName.lastIndexOf('.') > 0;
    }

    public static String getFileNameNoEx(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getExtensionName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }
}
