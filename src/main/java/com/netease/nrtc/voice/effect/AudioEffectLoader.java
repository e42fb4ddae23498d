/*
 * Decodes audio effect files on a dedicated background thread and hands the decoded PCM to a
 * native player, keeping at most four effects pending or cached at once. preloadEffect first
 * cancels any pending task and unloads any cached data for the same id, then posts a new
 * PreloadAudioEffectTask to the handler. The task calls back onPreloadFinished on that thread,
 * which pushes successful results into native memory and records the path. Every outcome reaches
 * the listener as a status code. Native code supplies the player handle through setNativePlayerId,
 * and release stops the thread.
 */
package com.netease.nrtc.voice.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.voice.AudioEffectListener;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 音效加载 , 使用完毕后需要手动释放资源
 */
@CalledByNative
public class AudioEffectLoader implements PreloadAudioEffectTask.PreloadCallback {

    /**
     * Handle of the native player, set from native code; it is zero until then and is passed to
     * both native methods.
     */
    private long nativePlayerId;

    /**
     * Tasks posted but not yet finished, keyed by effect id; entries leave on cancel or when their
     * own task finishes.
     */
    private ConcurrentHashMap<Integer, PreloadAudioEffectTask> preloadTasks;

    /**
     * Ids whose decoded data native code accepted, mapped to their file path; these entries count
     * toward MAX_COUNT together with preloadTasks.
     */
    private ConcurrentHashMap<Integer, String> cachedPaths;

    private Handler handler;

    private AudioEffectListener listener;

    private AudioEffectLoader(AudioEffectListener listener) {
        this.listener = listener;
        preloadTasks = new ConcurrentHashMap<>();
        cachedPaths = new ConcurrentHashMap<>();
        // Each loader starts its own looper thread, so preload tasks run one at a time in post
        // order until release quits it.
        HandlerThread thread = new HandlerThread("preload_load_audio_effect");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    static public AudioEffectLoader create(AudioEffectListener listener) {
        return new AudioEffectLoader(listener);
    }

    private void notifyListener(int id, int status) {
        if (listener == null) {
            return;
        }
        listener.onAudioEffectPreloadResult(id, status);
    }

    /**
     * 取消预加载
     *
     * @param id 音效id
     */
    private boolean cancelPreload(int id) {
        PreloadAudioEffectTask task = preloadTasks.get(id);
        if (task == null) {
            return false;
        }
        // removeCallbacks drops the task if it is still queued; cancel covers a task already
        // running, so its decode loop stops and onPreloadFinished skips caching.
        handler.removeCallbacks(task);
        task.cancel();
        preloadTasks.remove(id);
        return true;
    }

    private boolean unloadEffect(int id) {
        String oldPath = cachedPaths.get(id);
        if (oldPath == null) {
            return false;
        }
        unloadCache(nativePlayerId, id);
        cachedPaths.remove(id);
        return true;
    }

    private native int cacheAudioEffect(long nativeId,
                                        int id,
                                        ByteBuffer buffer,
                                        int size,
                                        int sampleRate,
                                        int channels);

    @CalledByNative
    private void setNativePlayerId(long nativePlayerId) {
        this.nativePlayerId = nativePlayerId;
    }

    private native void unloadCache(long nativePlayerId, int id);


    /**
     * 释放资源
     */
    public void release() {
        Collection<PreloadAudioEffectTask> tasks = preloadTasks.values();
        for (PreloadAudioEffectTask task : tasks) {
            task.cancel();
        }
        preloadTasks.clear();
        cachedPaths.clear();
        handler.removeCallbacks(null);
        HandlerUtils.quitLooperOf(handler);
    }

    /**
     * 预加载音效
     *
     * @param id   音效id
     * @param path 音效路径
     */
    public void preloadEffect(int id, String path) {
        boolean isCanceled = cancelPreload(id);
        boolean isUnload = unloadEffect(id);
        // An empty path is rejected with 3204 only when nothing was cancelled or unloaded for this
        // id.
        if (TextUtils.isEmpty(path) && !isCanceled && !isUnload) {
            notifyListener(id, 3204);
            Trace.info("AudioEffectLoader", "preload audio effect , id = " + id + " , path = " + path);
            return;
        }
        // The limit is checked after this id's own task and cache were cleared, so re-preloading
        // an id frees its own slot; with two other ids cached and two pending the sum is 4, and
        // the request is refused with 3202.
        if (this.preloadTasks.size() + cachedPaths.size() >= MAX_COUNT) {
            notifyListener(id, 3202);
            Trace.warn("AudioEffectLoader", "preload audio effect count limited , please unload others first, id = " + id + " , path = " + path);
            return;
        }
        PreloadAudioEffectTask task = new PreloadAudioEffectTask(id, path, this);

        preloadTasks.put(id, task);
        handler.post(task);
        Trace.info("AudioEffectLoader", "preload audio effect , id = " + id + " , isCanceled = " + isCanceled + ", isUnLoad =  " + isUnload + " , path = " + path);
    }

    @Override
    public void onPreloadFinished(PreloadAudioEffectTask task, int state) {
        // The two-argument remove drops the entry only while it still maps to this task, so a
        // newer task posted for the same id is kept.
        preloadTasks.remove(task.getId(), task);
        Trace.info("AudioEffectLoader", "preload audio effect  , result = " + state + " id = " + task.getId() +
                ", canceled = " + task.isCanceled() + ", model = " + task.getModel());
        // A cancelled task was replaced or released, so its result is neither cached nor reported.
        if (task.isCanceled()) {
            return;
        }
        if (state == 3201) {
            AudioEffectModel model = task.getModel();
            // Zero means native code accepted the data; only then is the id recorded as cached,
            // otherwise the reported status becomes 3204.
            int ret = cacheAudioEffect(nativePlayerId, task.getId(), model.getBuffer(),
                    model.getDataLength(), model.getSampleRate(), model.getChannels());
            if (ret == 0){
                cachedPaths.put(task.getId(), task.getPath());
            } else {
                state = 3204;
                Trace.info("AudioEffectLoader", nativePlayerId, "preload audio effect success but cache to native failed");
            }
        }
        notifyListener(task.getId(), state);
    }


    //------------------- const value ---------------------------
    // 限制预加载个数
    private static final int MAX_COUNT = 4;

}
