// Stand-in for the outside Mob core's file lock: a FileChannel lock on a path.
package com.mob.tools.g;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class g {
    private String path;
    private RandomAccessFile file;
    private FileLock lock;

    public void a(String path) {
        this.path = path;
    }

    /** True when the lock is held; with block false a busy lock gives false at once, with block true it waits, also for a holder in this process. */
    public boolean a(boolean block) {
        try {
            file = new RandomAccessFile(path, "rw");
            while (true) {
                try {
                    lock = block ? file.getChannel().lock() : file.getChannel().tryLock();
                    break;
                } catch (OverlappingFileLockException busy) {
                    if (!block) break;
                    Thread.sleep(5); // held by another lock of this process
                }
            }
            if (lock != null) return true;
        } catch (Throwable t) {
            // the file cannot be opened, or the wait was interrupted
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
