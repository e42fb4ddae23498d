package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {

    /**
     * The result is delivered once, on the main thread, also when the callback is set after it
     * arrived. A null callback drops the result.
     */
    void setCallback(RequestCallback<T> callback);
}
