package imserver;

// Stand-in part: the answer of the IM stand-in to one request, delivered once on the main looper.

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;

public class StubFuture<T> implements AbortableFuture<T> {

    private RequestCallback<T> callback;

    private boolean done, aborted, posted;

    private int code;

    private T result;

    private Throwable exception;

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        deliver();
    }

    @Override
    public synchronized boolean abort() {
        boolean dropped = !aborted && !done;
        aborted = true;
        callback = null;
        return dropped;
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public void success(T result) {
        complete(200, result, null);
    }

    public void fail(int code) {
        complete(code, null, null);
    }

    public void exception(Throwable exception) {
        complete(0, null, exception);
    }

    private synchronized void complete(int code, T result, Throwable exception) {
        if (done || aborted) {
            return;
        }
        done = true;
        this.code = code;
        this.result = result;
        this.exception = exception;
        deliver();
    }

    private void deliver() {
        if (!done || aborted || posted || callback == null) {
            return;
        }
        posted = true;
        ImServer.post(new Runnable() {
            @Override
            public void run() {
                RequestCallback<T> cb;
                synchronized (StubFuture.this) {
                    if (aborted) {
                        return;
                    }
                    cb = callback;
                }
                if (exception != null) {
                    cb.onException(exception);
                } else if (code == 200) {
                    cb.onSuccess(result);
                } else {
                    cb.onFailed(code);
                }
            }
        });
    }
}
