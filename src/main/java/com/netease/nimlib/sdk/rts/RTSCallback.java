/*
 * Generic result callback: a T on success, an int code on failure, or a Throwable.
 */
package com.netease.nimlib.sdk.rts;

public interface RTSCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
