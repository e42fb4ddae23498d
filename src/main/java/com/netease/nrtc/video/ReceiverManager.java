/*
 * Keeps one VideoReceiver per remote uid and forwards per-user commands and incoming frames to it.
 * A read-write lock guards the uid map. Adding, removing, clearing and swapping the EGL context
 * take the write lock, while lookups, frame pushes and broadcasts to all receivers take the read
 * lock, so map changes never overlap a call into a receiver. The last broadcast frame rate and
 * enabled flag are stored so receivers created later start with the same settings. All receivers
 * draw frames from one shared EncodedFrame pool built in the constructor.
 */
package com.netease.nrtc.video;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.video.model.ReceiverConfig;
import com.netease.nrtc.video.model.ReceiverStats;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReceiverManager {

    private Context context;
    private EglBase.Context eglContext;
    private ReceiverConfig config;
    /**
     * Keyed by uid; a uid appears at most once because addReceiver refuses duplicates.
     */
    private LongSparseArray<VideoReceiver> receivers = new LongSparseArray<>();
    /**
     * Shared by every receiver and cleared only in releaseAll, after each receiver in the map has
     * been released.
     */
    private ObjectPool<EncodedFrame> framePool;
    /**
     * Last value given to setFrameRate, replayed onto each new receiver; starts at 0.
     */
    private AtomicInteger frameRate = new AtomicInteger(0);
    /**
     * Last value given to setEnabled, replayed onto each new receiver; new receivers start enabled
     * unless setEnabled(false) came first.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public ReceiverManager(Context context, ReceiverConfig config) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The pool holds at most 60 frame objects.
        int maxCount = 30 * 2;
        // The memory class in MB is divided by 4 before scaling to bytes, with integer division
        // first: a class of 256 gives 64 MB (67,108,864 bytes), and a class of 130 gives 32 MB
        // because the remainder is dropped.
        int memorySize = am.getMemoryClass() / 4 * 1024 * 1024;
        framePool = new ObjectPool<>(EncodedFrame.class, maxCount, memorySize);
        this.config = config;
        this.context = context;
    }

    /**
     * Each receiver is released before the map is cleared, so none is dropped unreleased; the pool
     * is emptied last.
     */
    public void releaseAll() {
        try {
            lock.writeLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver recv = receivers.valueAt(i);
                if (recv != null) {
                    recv.release();
                }
            }
            receivers.clear();
            framePool.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The broadcast and the store both happen under the read lock. A concurrent addReceiver needs
     * the write lock, so it sees either the old rate before the broadcast or the new one after it.
     */
    public void setFrameRate(int rate) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver recv = receivers.valueAt(i);
                if (recv != null) {
                    recv.setFrameRate(rate);
                }
            }
            frameRate.set(rate);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Releases the receiver before deleting its entry; an unknown uid only results in a delete of
     * a missing key.
     */
    public void removeReceiver(long uid) {
        try {
            lock.writeLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.release();
            }
            receivers.delete(uid);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A duplicate uid is logged and ignored, leaving the existing receiver and its payload
     * unchanged.
     */
    public void addReceiver(long uid, int payload) {
        try {
            lock.writeLock().lock();
            if (receivers.get(uid) == null) {
                // Uses the EGL context stored at this moment; a later setEglContext does not reach
                // receivers already created.
                VideoReceiver recv = VideoReceiver.create(context, eglContext, framePool, config, uid, payload);
                receivers.put(uid, recv);
                // Replays the stored settings so a late-added receiver matches what earlier
                // broadcasts set.
                recv.setFrameRate(frameRate.get());
                recv.setEnabled(enabled.get());
            } else {
                Trace.error("ReceiverManager", "receiver already exist: " + uid);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Frames for a uid with no receiver are dropped. The read lock lets pushes run alongside other
     * read-locked calls while blocking removal during the push.
     */
    public void pushFrame(long uid, int payload, byte[] data, int length, boolean aux) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.pushFrame(payload, data, length, aux);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setEnabled(boolean enable) {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver recv = receivers.valueAt(i);
                if (recv != null) {
                    recv.setEnabled(enable);
                }
            }
            enabled.set(enable);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * False when the uid is unknown or the receiver's registerAVRecording returns false.
     */
    public boolean registerAVRecording(long uid, long recording) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            return recv != null && recv.registerAVRecording(recording);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unlike the other per-uid methods, an unknown uid throws a RuntimeException instead of being
     * ignored; the finally block still releases the read lock.
     */
    public boolean setRenderer(long uid, IVideoRender render, boolean main, int subModuleId) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv == null) {
                throw new RuntimeException("can not find user " + uid + " video receiver");
            }
            return recv.setRenderer(render, main, subModuleId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * False when no receiver exists for the uid.
     */
    public boolean takeSnapshot(long uid, ISnapshooter snapshooter) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.takeSnapshot(snapshooter);
            }
            // Reports only whether a receiver was found, not whether the snapshot succeeded.
            return recv != null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Takes the write lock so the field cannot change while addReceiver reads it; the result is
     * always true.
     */
    public boolean setEglContext(EglBase.Context eglContext) {
        try {
            lock.writeLock().lock();
            this.eglContext = eglContext;
        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    /**
     * Nothing is stored, so receivers added later get no key-frame request from this call.
     */
    public void requestKeyFrameAll() {
        try {
            lock.readLock().lock();
            for (int i = 0; i < receivers.size(); i++) {
                VideoReceiver recv = receivers.valueAt(i);
                if (recv != null) {
                    recv.requestKeyFrame();
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * An unknown uid is ignored here, as in the per-uid setters that follow.
     */
    public void startReceiving(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setReceiving(true);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Sets a per-user target, separate from the rate that setFrameRate broadcasts and stores for
     * new receivers.
     */
    public void setReceiverFrameRate(long uid, int frameRate) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setTargetFrameRate(frameRate);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void stopReceiving(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setReceiving(false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void setReceiverBitrate(long uid, int bitrate) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setBitrate(bitrate);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void enableLowLatency(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setLowLatency(true);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void disableLowLatency(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            if (recv != null) {
                recv.setLowLatency(false);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * This and the status queries after it return false for an unknown uid.
     */
    public boolean isRendering(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            return recv != null && recv.isRendering();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isDecoding(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            return recv != null && recv.isDecoding();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean isReady(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            return recv != null && recv.isReady();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Null when no receiver exists for the uid.
     */
    public ReceiverStats getStats(long uid) {
        try {
            lock.readLock().lock();
            VideoReceiver recv = receivers.get(uid);
            return recv == null ? null : recv.getStats();
        } finally {
            lock.readLock().unlock();
        }
    }
}
