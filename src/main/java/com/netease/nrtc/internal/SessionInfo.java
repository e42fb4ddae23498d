/*
 * Keeps a small pool of SessionInfo objects holding the turn and proxy IPs for native code. obtain
 * takes a pooled instance when one is still reachable, or creates a new one, and always clears
 * both IPs. recycle returns an instance to the pool only while fewer than two are queued. Both
 * methods lock on poolLock, so threads can share the pool.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

@CalledByNative
public class SessionInfo {
    private String turnIp;
    private String proxyIp;

    /**
     * The pool is held through soft references, so the garbage collector may clear pooled objects;
     * the limit of two is enforced in recycle.
     */
    private static Queue<SoftReference<SessionInfo>> recycledSessions = new ArrayDeque<>(2);
    private static final Object poolLock = new Object();

    private SessionInfo() {
    }

    private void reset() {
        turnIp = "";
        proxyIp = "";
    }

    @CalledByNative
    public static SessionInfo obtain() {
        SessionInfo info = null;
        synchronized (poolLock) {
            if (recycledSessions.size() > 0) {
                // get may return null when the soft reference was cleared, and the null check
                // below then creates a fresh instance.
                info = recycledSessions.poll().get();
            }
            if (info == null) {
                info = new SessionInfo();
            }
            // Reset runs for reused and new objects alike, so callers never see IPs left over from
            // an earlier session.
            info.reset();
            return info;
        }
    }

    public String getTurnIp() {
        return turnIp;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    @CalledByNative
    public void recycle() {
        synchronized (poolLock) {
            // Once two instances are queued, further recycled objects are not pooled and are
            // simply left for collection.
            if (recycledSessions.size() < 2) {
                recycledSessions.add(new SoftReference<SessionInfo>(this));
            }
        }
    }

    @CalledByNative
    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    @CalledByNative
    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }
}
