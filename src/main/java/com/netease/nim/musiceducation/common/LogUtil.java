/*
 * Wraps NimLog so that log files prefixed "demo" go to a chosen folder, and app messages are
 * logged at info level under the "app" tag.
 */
package com.netease.nim.musiceducation.common;

import com.netease.nimlib.log.sdk.wrapper.NimLog;

/**
 * 应用层日志文件api
 */
public class LogUtil extends NimLog {
    private static final String LOG_FILE_NAME_PREFIX = "demo";


    public static void init(String logFolder, int logLevel) {
        NimLog.initDateNLog(null, logFolder, LOG_FILE_NAME_PREFIX, logLevel, 0, 0, true, null);
    }

    public static void app(String msg) {
        NimLog.getLog().i("app", NimLog.buildMessage(msg));
    }
}
