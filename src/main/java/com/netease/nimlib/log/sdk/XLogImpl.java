/*
 * Sends log text to a MappedXLogWriter opened on logPath itself, created once on the first open
 * from maxLength, baseLength and a third size derived from baseLength. Writes, close and flush are
 * skipped until open has run.
 */
package com.netease.nimlib.log.sdk;

import com.netease.nimlib.log.writer.MappedXLogWriter;

public class XLogImpl extends LogBase {

    /**
     * 调试开关
     */
    private static final boolean DEBUG = false;

    private MappedXLogWriter mapWriter;

    private NLogImpl debugLog;

    @Override
    void writeLog(String log) {
        if (mapWriter != null) {
            mapWriter.write(log);
        }
    }

    @Override
    void open(boolean needShrink) {
        if (mapWriter == null) {
            // Integer division: a baseLength of 4194304 gives 2048, and any value below 2048 gives
            // 0.
            mapWriter = new MappedXLogWriter(maxLength, baseLength, baseLength / 2048);
        }

        mapWriter.open(logPath);
    }

    @Override
    public void init(String directory, String logName, int maxLength, int baseLength, int maxLogCount,
                     boolean shrinkLog, LogInterceptor interceptor) {
        super.init(directory, logName, maxLength, baseLength, maxLogCount, shrinkLog, interceptor);
    }

    @Override
    void close() {
        if (mapWriter != null) {
            mapWriter.close();
        }
    }

    @Override
    void forceFlush() {
        if (mapWriter != null) {
            mapWriter.flush();
        }
    }
}
