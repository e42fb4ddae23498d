/*
 * Wraps an Android MediaMuxer that writes one MPEG-4 file and is driven through native calls. init
 * opens the file; the two addTrack methods register tracks and start the muxer once every track
 * the mode needs exists; the write methods append samples; release stops the muxer and resets
 * state. Every method except init runs under one lock. Until the muxer starts, audio samples are
 * refused, while the first video keyframe is copied and held, then written when the audio track
 * completes an audio-and-video setup.
 */
package com.netease.nrtc.muxer;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.annotation.CalledByNative;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
@CalledByNative
public class MediaMuxerHelper {

    private static final String TAG = "MediaMuxerHelper";

    /**
     * Holds a private copy of one video sample that arrived before start; at most one is kept at a
     * time.
     */
    private class CachedKeyframe {
        ByteBuffer data;
        int size;
        long timestampUs;
        boolean keyFrame;
    }

    private MediaMuxer muxer;
    private AudioTrackInfo audioTrackInfo;
    private int audioTrackIndex = -1;
    private VideoTrackInfo videoTrackInfo;
    private int videoTrackIndex = -1;
    // 0: audio and video, 1: video only, 2: audio only
    private int muxerType;
    /**
     * Set only after muxer.start(); until then the write methods refuse or cache samples, because
     * MediaMuxer accepts samples only after start.
     */
    private volatile boolean started = false;
    private volatile CachedKeyframe cachedKeyframe = null;

    private final Object lock = new Object();

    /**
     * Registers the AAC track and returns its index, or -1 when init left no muxer. In mode 0 the
     * muxer starts here only if the video track already exists, and any held keyframe is written
     * right after start so the video track begins with it; in mode 2 it starts at once.
     */
    @CalledByNative
    public int addAudioTrack(int sampleRate, int channelCount, ByteBuffer byteBuffer) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            audioTrackInfo = new AudioTrackInfo(byteBuffer, sampleRate, channelCount);
            audioTrackIndex = muxer.addTrack(audioTrackInfo.getFormat());
            Trace.info(TAG, "addAudioTrack: sample_rate=" + sampleRate
                    + " channel_count: " + channelCount + " return: " + audioTrackIndex);

            if (audioTrackIndex != -1) {
                if (muxerType == 0) {
                    if (videoTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.info(TAG, "MediaMuxer start()");
                        if (cachedKeyframe != null) {
                            Trace.warn(TAG, "MediaMuxer has cache video keyframe so write it");
                            writeVideo(cachedKeyframe.data, cachedKeyframe.size, cachedKeyframe.timestampUs, cachedKeyframe.keyFrame);
                            cachedKeyframe = null;
                        }
                    }
                } else if (muxerType == 2){
                    muxer.start();
                    started = true;
                    Trace.info(TAG, "MediaMuxer start()");
                }
            }
            return audioTrackIndex;
        }
    }

    /**
     * Registers the AVC track from SPS and PPS and returns its index, or -1 without a muxer. It
     * starts the muxer in mode 1, or in mode 0 once the audio track exists; with any other mode
     * value it never starts.
     */
    @CalledByNative
    public int addVideoTrack(int width, int height, ByteBuffer sps, ByteBuffer pps) {
        synchronized (lock) {
            if (muxer == null) {
                return -1;
            }

            videoTrackInfo = new VideoTrackInfo(width, height, sps, pps);
            videoTrackIndex = muxer.addTrack(videoTrackInfo.getFormat());
            Trace.info(TAG, "addVideoTrack: width=" + width + " height=" + height + " return: " + videoTrackIndex);

            if (videoTrackIndex != -1) {
                if (muxerType == 0) {
                    if (audioTrackIndex != -1) {
                        muxer.start();
                        started = true;
                        Trace.info(TAG, "MediaMuxer start()");
                    }
                } else if (muxerType == 1) {
                    muxer.start();
                    started = true;
                    Trace.info(TAG, "MediaMuxer start()");
                }
            }
            return videoTrackIndex;
        }
    }

    /**
     * Returns false for an empty path, and otherwise whether muxer is non-null afterwards, since
     * an IOException from the constructor is only logged.
     */
    @CalledByNative
    public boolean init(String path, int type) {
        if (StringUtils.isEmpty(path)) {
            Trace.error(TAG, "MediaMuxerHelper init empty path");
            return false;
        }

        Trace.info(TAG, "init path: " + path + " type: " + type);
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Trace.info(TAG, "new MediaMuxer: " + muxer);
            muxerType = type;
        } catch (IOException e) {
            e.printStackTrace();
            Trace.error(TAG, "MediaMuxerHelper new MediaMuxer failed: " + e.getMessage());
        }

        return muxer != null;
    }

    /**
     * Calls stop only if the muxer was started, then releases it, and resets tracks, indices and
     * the held keyframe; errors from stop or release are logged, not thrown.
     */
    @CalledByNative
    public void release() {
        synchronized (lock) {
            Trace.info(TAG, "unInit");
            if (started) {
                started = false;
                Trace.info(TAG, "MediaMuxer stop and release");
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Trace.error(TAG, "MediaMuxer stop and release failed: " + e.getMessage());
                }
            } else if (muxer != null) {
                muxer.release();
            }
            cachedKeyframe = null;
            muxer = null;
            videoTrackInfo = null;
            audioTrackInfo = null;
            audioTrackIndex = -1;
            videoTrackIndex = -1;
            Trace.info(TAG, "unInit finish");
        }
    }

    /**
     * Writes size bytes from offset 0 of the buffer; returns 1 on success and -1 when there is no
     * muxer or audio track, the muxer has not started, or writeSampleData throws.
     */
    @CalledByNative
    public int writeAudio(ByteBuffer byteBuffer, int size, long timestampUs) {
        synchronized (lock) {
            if (muxer == null || audioTrackInfo == null
                    || audioTrackIndex == -1 || !started) {
                Trace.warn(TAG, "writeAudio status error return");
                return -1;
            }

            audioTrackInfo.setBufferInfo(0, size, timestampUs);
            try {
                muxer.writeSampleData(audioTrackIndex, byteBuffer, audioTrackInfo.getBufferInfo());
            } catch (Exception e) {
                return -1;
            }
            return 1;
        }
    }

    @CalledByNative
    public int writeVideo(ByteBuffer byteBuffer, int size, long timestampUs, boolean keyFrame) {
        synchronized (lock) {
            if (muxer == null || videoTrackInfo == null
                    || videoTrackIndex == -1) {
                Trace.warn(TAG, "writeVideo status error return");
                return -1;
            }

            // Before start only the first keyframe is kept: size bytes are copied from the
            // buffer's current position, which advances it, and 1 is returned as if written. Later
            // keyframes and all other frames return -1 and are dropped.
            if (!started) {
                if (keyFrame && cachedKeyframe == null) {
                    byte[] data = new byte[size];
                    byteBuffer.get(data);
                    cachedKeyframe = new CachedKeyframe();
                    cachedKeyframe.data = ByteBuffer.wrap(data);
                    cachedKeyframe.size = size;
                    cachedKeyframe.timestampUs = timestampUs;
                    cachedKeyframe.keyFrame = keyFrame;
                    Trace.warn(TAG, "writeVideo keyframe but muxer not start so cache it");
                    return 1;
                }
                return -1;
            } else {
                // A keyframe becomes BUFFER_FLAG_SYNC_FRAME so the muxer can mark it as a sync
                // sample.
                videoTrackInfo.setBufferInfo(0, size, timestampUs, keyFrame);
                try {
                    muxer.writeSampleData(videoTrackIndex, byteBuffer, videoTrackInfo.getBufferInfo());
                } catch (Exception e) {
                    return -1;
                }
                return 1;
            }
        }
    }
}
