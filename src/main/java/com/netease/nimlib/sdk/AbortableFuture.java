package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {

    /**
     * Drops the request: no callback is delivered afterwards.
     */
    boolean abort();
}
