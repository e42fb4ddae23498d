// Stand-in for the outside Mob core's result callback.
package com.mob;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
