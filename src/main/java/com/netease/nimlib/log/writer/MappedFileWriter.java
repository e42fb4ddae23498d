/*
 * Buffered log appender. write packs UTF-8 lines after the 4-byte length header of a mapped file,
 * and flush copies the used bytes to the log through appendToLog and resets the header. open maps
 * the buffer and flushes at once, so lines left by an earlier run reach the log before new ones.
 * After close or a failed open, write and flush do nothing.
 */
package com.netease.nimlib.log.writer;

import com.netease.nimlib.log.sdk.util.FileUtils;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Collects log lines in a memory-mapped buffer file and appends them to the log file when the
 * buffer fills, on flush and on close. What a previous run left in the buffer is moved on open.
 * The buffer starts with the used length (4 bytes).
 */
public class MappedFileWriter {

    private static final int HEADER = 4;

    private final int bufferSize;

    private RandomAccessFile file;

    private MappedByteBuffer buffer;

    private String logPath;

    public MappedFileWriter() {
        // 64 KiB, that is 65536 bytes.
        this(64 * 1024);
    }

    MappedFileWriter(int bufferSize) {
        // Never smaller than 1028 bytes, the header plus 1 KiB.
        this.bufferSize = Math.max(bufferSize, HEADER + 1024);
    }

    public synchronized void open(String mappedFilePath, String logPath) {
        release();
        this.logPath = logPath;
        try {
            file = new RandomAccessFile(mappedFilePath, "rw");
            buffer = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, bufferSize);
            flush();
        } catch (Exception e) {
            release();
        }
    }

    public synchronized void write(String log) {
        if (buffer == null) {
            return;
        }
        byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
        int used = buffer.getInt(0);
        // With a 1028-byte buffer holding 1000 bytes, a 30-byte line needs 4 + 1000 + 30 = 1034
        // bytes, so the buffer is flushed first and the line starts again at offset 4.
        if (HEADER + used + bytes.length > bufferSize) {
            flush();
            used = 0;
        }
        // A line that cannot fit even in an empty buffer bypasses it and is appended directly.
        if (HEADER + bytes.length > bufferSize) {
            appendToLog(log);
            return;
        }
        buffer.position(HEADER + used);
        buffer.put(bytes);
        // The length is updated after the bytes, so if the process dies in between, the header
        // still covers only whole lines.
        buffer.putInt(0, used + bytes.length);
    }

    public synchronized void flush() {
        if (buffer == null) {
            return;
        }
        int used = buffer.getInt(0);
        // A header outside 1 to bufferSize - 4 is not read; it is only reset to 0.
        if (used > 0 && used <= bufferSize - HEADER) {
            byte[] data = new byte[used];
            ByteBuffer view = buffer.duplicate();
            view.position(HEADER);
            view.get(data);
            appendToLog(new String(data, StandardCharsets.UTF_8));
        }
        buffer.putInt(0, 0);
    }

    public synchronized void close() {
        flush();
        release();
    }

    void appendToLog(String text) {
        FileUtils.appendFile(text, logPath);
    }

    String getLogPath() {
        return logPath;
    }

    private void release() {
        buffer = null;
        if (file != null) {
            try {
                file.close();
            } catch (Exception ignored) {
            }
            file = null;
        }
    }
}
