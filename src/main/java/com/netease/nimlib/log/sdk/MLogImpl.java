/*
 * Sends log text through a MappedFileWriter on a sibling file instead of appending to the log
 * directly, after NLogImpl's open has shrunk the plain log when asked. Writes, flushes and close
 * do nothing until open has created the writer.
 */
package com.netease.nimlib.log.sdk;

import com.netease.nimlib.log.writer.MappedFileWriter;
import com.netease.nimlib.log.sdk.util.FileUtils;

import java.io.File;

/**
 * Mapped Byte Buffer文件读写实现
 */
public class MLogImpl extends NLogImpl {

    private static final String MAPPED_FILE_NAME_SUFFIX = "_mapped";

    private MappedFileWriter mapWriter;

    @Override
    void writeLog(String log) {
        if (mapWriter != null) {
            mapWriter.write(log);
        }
    }

    @Override
    void open(boolean needShrink) {
        super.open(needShrink);
        // 配置map byte buffer文件地址
        String rootPath = logPath.substring(0, logPath.lastIndexOf(File.separator));
        String mapLogFileName = FileUtils.getFileNameFromPath(logPath);
        String mappedFilePath;
        if (FileUtils.hasExtension(mapLogFileName)) {
            String fileName = FileUtils.getFileNameNoEx(mapLogFileName);
            String extName = FileUtils.getExtensionName(mapLogFileName);
            // The suffix goes before the extension, so /logs/nim.log maps to /logs/nim_mapped.log.
            mappedFilePath = rootPath + File.separator + fileName + MAPPED_FILE_NAME_SUFFIX + "." + extName;
        } else {
            mappedFilePath = rootPath + File.separator + mapLogFileName + MAPPED_FILE_NAME_SUFFIX;
        }

        // 初始化map byte buffer
        if (mapWriter == null) {
            mapWriter = new MappedFileWriter();
        }
        // One writer is reused across reopens and is given both the mapped path and the plain log
        // path.
        mapWriter.open(mappedFilePath, logPath);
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
