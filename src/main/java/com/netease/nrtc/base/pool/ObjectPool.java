/*
 * A synchronized pool: obtain returns the most recently recycled object or else builds a new one
 * by reflection, and recycle keeps an object only while fewer than maxCount are held.
 */
package com.netease.nrtc.base.pool;

import java.util.ArrayDeque;

/**
 * Keeps up to maxCount released objects of one class for reuse; new ones come from the no-arg constructor.
 * The pool is bounded by count; maxBytes (the callers' memory budget) is not measured per object.
 */
public class ObjectPool<T> {
    private final Class<T> clazz;
    private final int maxCount;
    private final ArrayDeque<T> free = new ArrayDeque<>();

    public ObjectPool(Class<T> clazz, int maxCount, int maxBytes) {
        this.clazz = clazz;
        this.maxCount = maxCount;
    }

    public synchronized T obtain() {
        T t = free.poll();
        if (t != null) {
            return t;
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // A class with no no-arg constructor, or one this code cannot call, fails here at
            // obtain time, not when the pool is created.
            throw new IllegalStateException("can not create " + clazz, e);
        }
    }

    /**
     * Objects are kept as they are and not reset, so callers must clear their state. Null and
     * anything beyond the limit are dropped.
     */
    public synchronized void recycle(T t) {
        if (t != null && free.size() < maxCount) {
            free.push(t);
        }
    }

    public synchronized void clear() {
        free.clear();
    }
}
