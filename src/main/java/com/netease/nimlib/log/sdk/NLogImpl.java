/*
 * Appends each log string straight to logPath; open optionally shrinks the file using maxLength
 * and baseLength, while close and flush have nothing to release.
 */
package com.netease.nimlib.log.sdk;

import com.netease.nimlib.log.sdk.util.FileUtils;

public class NLogImpl extends LogBase {

    private static final String TAG = "Log";

    @Override
    void writeLog(String log) {
        FileUtils.appendFile(log, logPath);
    }

    @Override
    void open(boolean needShrink) {
        if (needShrink) {
            FileUtils.shrink(logPath, maxLength, baseLength);
            i(TAG, "shrink log success");
        }
    }

    @Override
    void close() {

    }

    @Override
    void forceFlush() {

    }
}
