/*
 * Implements LocalRecorder as a Java front for a native recorder, whose handle is created by init
 * and freed by dispose. Start calls give that handle to the RecordController, and stop calls give
 * it 0 to detach; stops also flush the native file. The native side reports finished files through
 * the two JNI callbacks. While the engine is initialized, a Runnable on the constructing thread's
 * looper polls external storage every second. init, dispose and the start and stop methods take
 * one lock.
 */
package com.netease.nrtc.rec.impl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.JniUtils;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.sdk.NRtcConstants;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

@CalledByNative
public class RecEngine implements LocalRecorder {

    private static final String TAG = "RecordEngine";

    /**
     * Native recorder handle returned by create; 0 means creation failed and leaves the engine
     * uninitialized.
     */
    private long nativeHandle;
    /**
     * Holds the uids whose audio-video recording the controller accepted; used to skip repeat
     * starts and to stop them all on dispose.
     */
    private Set<Long> activeUsers;
    private boolean audioRecording;

    private RecordController controller;
    private RecordCallback callback;
    /**
     * Bound to the looper of the thread that constructs the engine, so the storage check runs on
     * that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private boolean initialized = false;
    private final Object lock = new Object();

    private int audioType = NRtcConstants.AudioRecordType.REC_TYPE_AUDIO_WAV;

    /**
     * Above the limit it reposts itself after 1000 ms; at or below it, it reports onLowStorage
     * once and stops polling. If StatFs fails, it stops without reporting.
     */
    private Runnable storageChecker = new Runnable() {

        @SuppressLint("NewApi")
        @Override
        public void run() {
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs stats = null;
            try {
                stats = new StatFs(sdcard.getPath());
            } catch (IllegalArgumentException e) {
                Trace.debug(TAG, "StatFs exception, " + e.getMessage());
            }
            if (stats == null)
                return;

            // API 18 and later use the long getters; older levels fall back to the int ones.
            long blockSize = DeviceInfo.isAtLeastApi18()
                    ? stats.getBlockSizeLong() : stats.getBlockSize();
            long availableBlocks = DeviceInfo.isAtLeastApi18()
                    ? stats.getAvailableBlocksLong() : stats.getAvailableBlocks();
            // Free bytes are block size times available blocks. For example, 4096 * 10000 =
            // 40,960,000 bytes, which is above the limit and keeps polling.
            long availableSize = blockSize * availableBlocks;

            // 20 MB
            if (availableSize <= 20971520L) {
                synchronized (lock) {
                    // dispose may have run between posting and running this check.
                    if (initialized && callback != null) {
                        callback.onLowStorage(availableSize);
                    }
                }
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };


    public RecEngine() {
        Trace.debug(TAG, "ctor");
        activeUsers = new HashSet<Long>();
        audioRecording = false;
    }

    /**
     * Copies the uids to an array first because stopAvRecording removes from activeUsers inside
     * the loop; synchronized is reentrant, so calling it under dispose's lock works.
     */
    private void stopAllAvRecordings() {
        if (null != activeUsers && activeUsers.size() > 0) {
            Long[] uids = new Long[activeUsers.size()];
            activeUsers.toArray(uids);
            for (Long uid : uids) {
                stopAvRecording(uid);
            }
            activeUsers.clear();
        }
    }

    /**---------------------------------------FOR JNI------------------------------------------------*/

    @CalledByNative
    private void onAVRecordingCompletion(long uid, String filePath) {
        // Reads callback once into a local so the null check and the call use the same object even
        // if dispose clears the field meanwhile; these callbacks run without the lock.
        RecordCallback cb = callback;
        if (cb != null)
            cb.onAVRecordingCompletion(uid, filePath);
    }

    @CalledByNative
    private void onAudioRecordingCompletion(String filePath) {
        RecordCallback cb = callback;
        if (cb != null)
            cb.onAudioRecordingCompletion(filePath);
    }

    /**-------------------------------------FOR JNI END----------------------------------------------*/

    @Override
    public void dispose() {
        Trace.info(TAG, "dispose local recorder");
        synchronized (lock) {
            if (!initialized) {
                Trace.warn(TAG, "local record is not initialized");
            } else {
                // Stops polling first, then stops recordings while nativeHandle is still valid for
                // their flush calls, and only then frees the native recorder.
                handler.removeCallbacks(storageChecker);
                stopAllAvRecordings();
                stopAudioRecording();

                dispose(nativeHandle);
                controller = null;
                callback = null;
                initialized = false;

                // Pairs with Trace.acquire in a successful init.
                Trace.release();
            }
        }
    }

    /**
     * Stores the type for the next create and, once initialized, also passes it to the native
     * recorder; this runs without the lock.
     */
    @Override
    public void setAudioType(int type) {
        audioType = type;
        if (initialized) {
            setAudioType(nativeHandle, type);
        }
    }

    /**
     * Asks the controller to feed uid into the native recorder, and tracks the uid only if the
     * controller accepts. A uid that is already tracked returns true without asking again.
     */
    @Override
    public boolean startAvRecording(long uid) {
        Trace.info(TAG, "request for starting av local recording, uid:" + uid);
        boolean ret = false;
        synchronized (lock) {
            if (!initialized) {
                Trace.warn(TAG, "local record is not initialized");
            } else if (activeUsers.contains(uid)) {
                Trace.warn(TAG, " user " + uid + " is already start av recoding!");
                ret = true;
            } else {
                if (controller.setUserRecording(uid, nativeHandle)) {
                    activeUsers.add(uid);
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Returns true at once if already initialized, and checks again under the lock. Hardware
     * support is requested only on API 18 or later when no nrtc_mp4v2 library path is found.
     * Success means a nonzero native handle, which also schedules the first storage check after
     * 1000 ms.
     */
    @Override
    public boolean init(RecordController controller, RecordCallback callback, String filePath) {
        if (initialized) {
            Trace.warn(TAG, "local record is already initialized");
            return true;
        }

        Trace.info(TAG, "init local recorder, file path:" + filePath);
        boolean ret = false;
        Preconditions.checkArgument(controller != null);
        Preconditions.checkArgument(StringUtils.isNotEmpty(filePath));
        synchronized (lock) {
            if (initialized) {
                Trace.warn(TAG, "local record is already initialized");
                ret = true;
            } else {
                this.controller = controller;
                this.callback = callback;

                String mp4v2Path = JniUtils.findLibrary("nrtc_mp4v2");
                boolean hardwareSupport = DeviceInfo.isAtLeastApi18() && StringUtils.isEmpty(mp4v2Path);

                nativeHandle = create(filePath, hardwareSupport, audioType);
                initialized = nativeHandle != 0l;
                if (initialized) {
                    ret = true;

                    Trace.acquire();
                    // run storage check task
                    handler.postDelayed(storageChecker, 1000L);
                }
            }
        }
        return ret;
    }

    @Override
    public boolean startAudioRecording() {
        Trace.info(TAG, "request for starting audio local recording");
        boolean ret = false;
        synchronized (lock) {
            if (!initialized) {
                Trace.warn(TAG, "local record is not initialized");
            } else if (audioRecording) {
                Trace.warn(TAG, "local audio recording is already start!");
                ret = true;
            } else {
                // The controller's answer becomes both the result and the recording flag, so a
                // refusal leaves audio recording off.
                ret = audioRecording = controller.setAudioRecording(nativeHandle);
            }
        }
        return ret;
    }

    /**
     * Detaches uid by passing handle 0 to the controller, then flushes its file with fmt 1; an
     * unknown uid also returns true.
     */
    @Override
    public boolean stopAvRecording(long uid) {
        Trace.info(TAG, "stop av local recording, uid:" + uid);
        boolean ret = false;
        synchronized (lock) {
            if (!initialized) {
                Trace.warn(TAG, "local record is not initialized");
            } else if (activeUsers.contains(uid)) {
                controller.setUserRecording(uid, 0l);
                activeUsers.remove(uid);
                flush(nativeHandle, uid, 1);
                ret = true;
            } else {
                ret = true;
                Trace.warn(TAG, "user " + uid + " is not start av recording!");
            }
        }
        return ret;
    }

    @Override
    public boolean stopAudioRecording() {
        Trace.info(TAG, "stop audio local recording");
        boolean ret = false;
        synchronized (lock) {
            if (!initialized) {
                Trace.warn(TAG, "local record is not initialized");
            } else if (audioRecording) {
                // Detaches audio with handle 0, then flushes with uid 0 and fmt 2.
                controller.setAudioRecording(0l);
                flush(nativeHandle, 0l, 2);
                audioRecording = false;
                ret = true;
            } else {
                ret = true;
                Trace.warn(TAG, "local audio recording is already stop!");
            }
        }
        return ret;
    }

    native long create(String filePath, boolean hardwareSupport, int audioType);

    native void dispose(long nativeHandle);

    native void setAudioType(long recEngineToken, int type);

    native void flush(long nativeHandle, long uid, int fmt); // fmt: 1 for av, 2 for audio

    /**
     * Adds 16-bit PCM of uid to a recording behind the handle the controller was given: fmt 1 the
     * audio-video recording of uid, fmt 2 the audio recording, which mixes every uid.
     */
    public native void writeAudio(long recorderHandle, long uid, int fmt, ByteBuffer data, int bytes, int sampleRate, int channels);

    /**
     * Adds an encoded video frame of uid to its audio-video recording.
     */
    public native void writeVideo(long recorderHandle, long uid, byte[] data, int size, int width, int height, boolean keyFrame);
}
