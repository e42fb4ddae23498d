package com.netease.nrtc.base.pool;

import java.util.ArrayDeque;

/**
 * Keeps up to maxCount released objects of one class for reuse; new ones come from the no-arg constructor.
 */
public class ObjectPool<T> {
    private final Class<T> clazz;
    private final int maxCount;
    private final int maxBytes;
    private final ArrayDeque<T> free = new ArrayDeque<>();

    public ObjectPool(Class<T> clazz, int maxCount, int maxBytes) {
        this.clazz = clazz;
        this.maxCount = maxCount;
        this.maxBytes = maxBytes;
    }

    public synchronized T obtain() {
        T t = free.poll();
        if (t != null) {
            return t;
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("can not create " + clazz, e);
        }
    }

    public synchronized void recycle(T t) {
        if (t != null && free.size() < maxCount) {
            free.push(t);
        }
    }

    public int getMaxBytes() {
        return maxBytes;
    }

    public synchronized void clear() {
        free.clear();
    }
}
