package com.netease.nimlib.log.sdk;

/**
 * Sees every log line before it is written.
 */
public interface LogInterceptor {

    /**
     * @return true to drop the line
     */
    boolean intercept(int priority, String tag, String msg);
}
