/*
 * Gives named lock files under the app data directory and runs a caller's action while holding a
 * lock on such a file. runWithLock first makes sure the file and its directory exist. It then
 * takes a JVM monitor for the path, so threads inside one process queue up, and after that
 * acquires the file lock object.
 */
package sms.verify.core;

import android.content.Context;

import java.io.File;

public class FileLockUtils {


    /**
     * Holds the class monitor while it runs; it only builds and logs the path and creates nothing
     * on disk.
     */
    synchronized public static File getLockFile(Context context, String fileName) {
        File lockFile = new File(ResHelper.getDataDir(context), fileName);
        SmsSdkModule.getInstance().a("[SMSSDK][%s][%s] %s", "SLock", "getFileLock", "Lock file path: " + lockFile.getAbsolutePath());
        return lockFile;
    }

    /**
     * Returns false when lock.a(block) fails or anything throws; a thrown exception is also
     * logged.
     */
    public static boolean runWithLock(File lockFile, boolean block, LockAction action) {
        try {
            // 初始化同步锁文件
            if (!lockFile.getParentFile().exists()) {
                lockFile.getParentFile().mkdirs();
            }
            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }
            // Interning makes every caller that passes the same absolute path share one String, so
            // separate File objects for one file still lock the same monitor.
            String lockPath = lockFile.getAbsolutePath().intern();
            synchronized (lockPath) {
                com.mob.tools.g.g lock = new com.mob.tools.g.g();
                lock.a(lockPath);
                if (!lock.a(block)) {
                    return false;
                }
                // The no-argument lock.a() runs only when the action returns false; either way the
                // method still returns true.
                if (!action.apply(lock)) {
                    lock.a();
                }
            }
        } catch (Throwable e) {
            com.mob.tools.Logger.getInstance().error(e);
            return false;
        }
        return true;
    }

}
