// Stand-in for the outside Mob core's file lock: a FileChannel lock on a path.
package com.mob.tools.g;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class g {
    private String path;
    private RandomAccessFile file;
    private FileLock lock;

    public void a(String path) {
        this.path = path;
    }

    /** True when the lock is held; with block false a busy lock gives false at once. */
    public boolean a(boolean block) {
        try {
            file = new RandomAccessFile(path, "rw");
            lock = block ? file.getChannel().lock() : file.getChannel().tryLock();
            if (lock != null) return true;
        } catch (Throwable t) {
            // busy within this process, or the file cannot be opened
        }
        a();
        return false;
    }

    public void a() {
        try {
            if (lock != null) lock.release();
            if (file != null) file.close();
        } catch (Throwable t) {
            // already closed
        }
        lock = null;
        file = null;
    }
}
