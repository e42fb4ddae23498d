/*
 * Adds size control to MappedFileWriter. Every append to the log file, and each open, is followed
 * by FileUtils.shrink, so a file that grows past maxLength is cut back to its last baseLength
 * bytes.
 */
package com.netease.nimlib.log.writer;

import com.netease.nimlib.log.sdk.util.FileUtils;

/**
 * A MappedFileWriter whose buffer file lies beside the log file and which keeps the log file
 * within maxLength: a longer file keeps its last baseLength bytes.
 */
public class MappedXLogWriter extends MappedFileWriter {

    private final int maxLength;

    private final int baseLength;

    /**
     * @param bufferSize the buffer size in KiB
     */
    public MappedXLogWriter(int maxLength, int baseLength, int bufferSize) {
        // A bufferSize of 64 gives 65536 bytes; the parent raises anything below 1028.
        super(bufferSize * 1024);
        this.maxLength = maxLength;
        this.baseLength = baseLength;
    }

    public void open(String logPath) {
        // The buffer file is the log path plus .mmap, so each log file has its own buffer.
        open(logPath + ".mmap", logPath);
        FileUtils.shrink(logPath, maxLength, baseLength);
    }

    @Override
    void appendToLog(String text) {
        super.appendToLog(text);
        FileUtils.shrink(getLogPath(), maxLength, baseLength);
    }
}
