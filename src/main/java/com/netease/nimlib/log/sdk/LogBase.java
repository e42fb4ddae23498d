/*
 * Base of a log-file writer. init fixes the path and size limits and then calls open. After that,
 * each i, w or e call passes the level and interceptor checks, goes to logcat, and is handed to
 * writeLog as one timestamped line. Subclasses supply the file side.
 */
package com.netease.nimlib.log.sdk;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A log file: lines at or above the level go to logcat and, one formatted line each, to writeLog.
 */
public abstract class LogBase {

    private static final int DEFAULT_MAX_LENGTH = 8 * 1024 * 1024;

    private static final int DEFAULT_BASE_LENGTH = 4 * 1024 * 1024;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    String logPath;

    int maxLength;

    int baseLength;

    private int level = Log.VERBOSE;

    private LogInterceptor interceptor;

    public void init(String directory, String logName, int maxLength, int baseLength, int maxLogCount,
                     boolean shrinkLog, LogInterceptor interceptor) {
        // Creates the directory and any missing parents before the file is opened.
        new File(directory).mkdirs();
        this.logPath = directory + File.separator + logName;
        this.maxLength = maxLength > 0 ? maxLength : DEFAULT_MAX_LENGTH;
        // baseLength must be positive and below maxLength, or it falls back. With maxLength 1 MiB
        // and baseLength 2 MiB it becomes min(4 MiB, 512 KiB) = 512 KiB; with both at 0 they
        // become 8 MiB and 4 MiB.
        this.baseLength = baseLength > 0 && baseLength < this.maxLength ? baseLength : Math.min(DEFAULT_BASE_LENGTH, this.maxLength / 2);
        this.interceptor = interceptor;
        open(shrinkLog);
    }

    /**
     * Lines below this android.util.Log priority are dropped.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    public void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    /**
     * Synchronized, because the shared SimpleDateFormat is not thread-safe and lines must reach
     * writeLog one at a time.
     */
    private synchronized void log(int priority, String letter, String tag, String msg) {
        if (priority < level || (interceptor != null && interceptor.intercept(priority, tag, msg))) {
            return;
        }
        Log.println(priority, tag, String.valueOf(msg));
        // A line reads "yyyy-MM-dd HH:mm:ss.SSS I/tag: msg" and ends in a newline.
        writeLog(timeFormat.format(new Date()) + " " + letter + "/" + tag + ": " + msg + "\n");
    }

    abstract void writeLog(String log);

    abstract void open(boolean needShrink);

    abstract void close();

    abstract void forceFlush();
}
