/*
 * Decodes the first usable audio track of a media file into PCM frames by pairing MediaExtractor
 * with MediaCodec, one small step per decodeFrame call from native code. Preparation runs either
 * on the caller's thread (initBlock) or as a task posted to a lazily started HandlerThread
 * (initUnblock), and status moves from DECODER_INIT to DECODER_RELEASED while initDecoder runs,
 * then to DECODER_PREPARED or DECODER_PREPARE_FAIL. seekTo and rewind only record a target that
 * the next decodeFrame applies. release raises the releasing flag, and releaseCodec does the
 * teardown; it is deferred while a frame is being decoded and finally returns status to
 * DECODER_INIT. Each decoded frame is copied into one reused direct outputBuffer, which the caller
 * reads when isOutputReady is true.
 */
package com.netease.nrtc.voice.codec;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.base.DeviceInfo;
import com.netease.nrtc.base.HandlerUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.base.annotation.IntDef;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.config.ConfigKeys;
import com.netease.nrtc.config.ConfigStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 音频文件解码器
 * <p>1.支持异步初始化<br>
 * 2.支持获取解码进度，支持跳转到指定进度解码<br>
 * 3.获取音频信息，如声道数，采样率，时长</p>
 */
@CalledByNative
public class AudioFileDecoder {

    /**
     * decodeFrame runs on the native caller's thread while init and release may run on
     * decoderThread. That is why status, extractor, trackFormat and handler are volatile and
     * releasing is guarded by this.
     */
    private static final String TAG = "AudioFileDecoder";

    /** 播放文件的解码器 */
    private MediaCodec codec;
    /** 媒体数提取器相关配置*/
    private volatile MediaExtractor extractor;
    /** 媒体格式*/
    private volatile MediaFormat trackFormat;

    /** 是否结束IO*/
    private boolean inputEos = false;
    /**
     * Becomes true when the codec flags END_OF_STREAM, or when input has ended and a frame's
     * presentation time equals lastSampleTimeUs; from then on no output is dequeued and
     * decodeFrame returns false.
     */
    private boolean outputEos = false;

    /**
     * Cleared at the start of each output step and set only after a frame has been copied into
     * outputBuffer, so it describes the latest decodeFrame call only.
     */
    private boolean outputReady = false;

    //解码结果放入此缓冲区
    private ByteBuffer outputBuffer;

    /** 标识解码器当前状态*/
    @IntDef({DECODER_INIT, DECODER_PREPARED, DECODER_PREPARE_FAIL, DECODER_RELEASED})
    private volatile int status = DECODER_INIT;
    /** 解码器尚未初始化*/
    private static final int DECODER_INIT = -2;
    /** 解码器初始化完成 */
    private static final int DECODER_PREPARED = 0;
    /** 解码器初始化异常 */
    private static final int DECODER_PREPARE_FAIL = -1; // 失败
    /** 解码器准备闲置状态*/
    private static final int DECODER_RELEASED = 1;

    //最后一个input帧的时间戳，解码器停止的标准为到达了最后一个帧
    private long lastSampleTimeUs;
    //预定解码到的时间戳，-1表示不需要解码
    private AtomicLong seekTargetUs = new AtomicLong(-1);

    private volatile boolean decoding;//是否正在解码
    /**
     * Read and written only under the monitor of this, through isReleasing and setReleasing.
     */
    private boolean releasing;//是否待释放

    //初始化时部分API可能阻塞,启动解码器放到此线程里执行
    private volatile Handler handler;
    /**
     * Created by the first initUnblock; releaseCodec hands handler to HandlerUtils.quitLooperOf
     * and nulls it, so the next initUnblock starts a new thread.
     */
    private HandlerThread decoderThread;

    /**
     * <p>解码出来的音频格式仍然为pcm帧,格式是平台决定的,可能会有变化</p>
     *
     * @return 是否还有数据可解码, 如果为false调用者应停止继续decode
     */
    @CalledByNative
    public boolean decodeFrame() {

        // Raised before the releasing check, so a releaseCodec running on the decoder thread sees
        // an active frame and backs off instead of freeing the codec under this call.
        decoding = true;
        if (isReleasing()) {
            decoding = false;
            // With decoding now false, calling release again posts or runs the teardown that
            // releaseCodec skipped earlier.
            release();
            return false;
        }
        if (!isDecoderReady()) {
            decoding = false;
            return false;
        }
        // getAndSet consumes a pending seek exactly once, and -1 means none; after seekTo(5000000)
        // this call jumps to the next sync sample at or after 5 s, and flush drops input and
        // output that were queued before the jump.
        long seekTargetUs = this.seekTargetUs.getAndSet(-1);
        if (seekTargetUs >= 0) {
            // seek
            extractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
            codec.flush();
        }

        // At most one sample is fed per call, with a zero timeout, so the call never waits for a
        // free input buffer.
        if (!inputEos) {
            // timeout less equal 0, never blocking.
            int inputBufIndex = codec.dequeueInputBuffer(0);
            if (inputBufIndex >= 0) {
                // API 21 及以上
                ByteBuffer inputBuffer;
                if (DeviceInfo.isAtLeastApi21()) {
                    inputBuffer = codec.getInputBuffer(inputBufIndex);
                } else {
                    inputBuffer = codec.getInputBuffers()[inputBufIndex];
                }
                assert inputBuffer != null;
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                // A negative size means the extractor has no more samples; zero is queued instead
                // so the empty buffer can carry the END_OF_STREAM flag.
                if (sampleSize <= 0) {
                    inputEos = true;
                    sampleSize = 0;
                }

                long sampleTime = extractor.getSampleTime();
                // Keeps the largest sample time ever queued; after the last sample getSampleTime
                // returns -1, which cannot lower it.
                if (lastSampleTimeUs < sampleTime) {
                    lastSampleTimeUs = sampleTime;
                }
                int flags = extractor.getSampleFlags();
                if (inputEos) {
                    flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }
                codec.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, flags);
                extractor.advance();
            } else {
                Trace.debug(TAG, "decoder dequeue input buffer error : " + inputBufIndex);
            }
        }

        if (!outputEos) {
            // At most one output buffer is taken per call; the negative status codes only log,
            // leaving outputReady false while decodeFrame still returns true.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufIndex = codec.dequeueOutputBuffer(info, 0);
            outputReady = false;
            if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Trace.debug(TAG, "decode:INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Trace.info(TAG, "decode:INFO_OUTPUT_FORMAT_CHANGED");
                Trace.info(TAG, "decode output new format:" + codec.getOutputFormat().toString());
            } else if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Trace.debug(TAG, "decode:INFO_TRY_AGAIN_LATER");
            } else {
                if (outputBufIndex >= 0) {

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            || (inputEos && lastSampleTimeUs == info.presentationTimeUs)) {
                        outputEos = true;
                    }

                    // The legacy array path has no per-index bounds, so info.size is passed to
                    // limit the copy. Its cached buffer keeps the position of an earlier copy, so
                    // it is set back to the frame's offset first.
                    if (DeviceInfo.isAtLeastApi21()) {
                        copyToOutputBuffer(codec.getOutputBuffer(outputBufIndex));
                    } else {
                        copyToOutputBuffer((ByteBuffer) codec.getOutputBuffers()[outputBufIndex].clear()
                                .position(info.offset), info.size);
                    }
                    // The buffer goes back to the codec right after the copy, and false means
                    // nothing is rendered to a surface.
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    outputReady = true;
                } else {
                    Trace.error(TAG, "decoder dequeue output buffer error : " + outputBufIndex);
                }
            }
        }

        decoding = false;
        if (isReleasing()) {
            release();
        }
        // True while more output is expected, even when this call produced no frame.
        return !outputEos;
    }

    @CalledByNative
    public int getChannelCount() {
        // -1 before a track has been chosen and after releaseCodec clears trackFormat;
        // getSampleRate and getDurationUs use the same rule.
        if (trackFormat == null) {
            return -1;
        }
        return trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    /**
     * 获取当前读取到的采样时间戳
     *
     * @return 当前采样时间戳，未初始化时为-1
     */
    @CalledByNative
    public long getCurrentUs() {
        // The extractor's time is that of the next sample to be read, so it runs ahead of the
        // frames already decoded.
        return extractor == null ? -1
                : extractor.getSampleTime();
    }

    /**
     * 获取整个音频文件的持续时长
     *
     * @return 时长
     */
    @CalledByNative
    public long getDurationUs() {
        if (trackFormat == null) {
            return -1;
        }
        return trackFormat.getLong(MediaFormat.KEY_DURATION);
    }

    @CalledByNative
    public ByteBuffer getOutputBuffer() {
        // The same instance is overwritten by the next decoded frame and reallocated only when a
        // larger one arrives, so it must be read before decodeFrame is called again.
        return outputBuffer;
    }

    @CalledByNative
    public int getSampleRate() {
        if (trackFormat == null) {
            return -1;
        }
        return trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    @CalledByNative
    public int getStatus() {
        return status;
    }

    /**
     * 将播放文件放入解码器中，在当前线程初始化
     *
     * @param file 播放文件，要求必须存在
     */
    @CalledByNative
    public boolean initBlock(File file) {
        // Both init methods are accepted only in DECODER_INIT; since initDecoder sets
        // DECODER_RELEASED at once, a second init during preparation is refused.
        if (status != DECODER_INIT) {
            return false;
        }
        if (!file.exists()) {
            Trace.error(TAG, "init audio decoder error, file is not exists!");
            return false;
        }
        // Runs on the calling thread with handler null, so a later release also tears down on the
        // caller's thread.
        initDecoder(file.getAbsolutePath());
        return status == DECODER_PREPARED;
    }

    /**
     * 将播放文件放入解码器中，在后台线程非阻塞初始化
     *
     * @param path 播放文件，要求必须存在
     */
    @CalledByNative
    public boolean initUnblock(String path) {

        if (StringUtils.isEmpty(path)) {
            Trace.error(TAG, "init audio decoder error, path is empty!");
            return false;
        }

        // A pending release is given up to 1000 ms through ThreadUtils.waitFor on decoderThread
        // before the status check below.
        if (isReleasing()) {
            // 等待一段确保释放完成
            ThreadUtils.waitFor(decoderThread, 1000L);
            Trace.warn(TAG, "init audio decoder , but pre is release ing , so wait");
        }

        //连续多次准备
        if (status != DECODER_INIT) {
            return false;
        }

        if (handler == null) {
            decoderThread = new HandlerThread("audio_file_decoder_prepare");
            decoderThread.start();

            handler = new Handler(decoderThread.getLooper());
        }

        // True means the task was posted, not that the decoder is ready; callers poll getStatus
        // for DECODER_PREPARED or DECODER_PREPARE_FAIL.
        handler.post(() -> initDecoder(path));

        return true;
    }

    @CalledByNative
    public boolean isOutputReady() {
        return outputReady;
    }

    public boolean isOutputEos() {
        return outputEos;
    }

    /**
     * 停止解码
     * 非阻塞，不一定立即释放
     */
    @CalledByNative
    public void release() {

        Trace.info(TAG, "release file decoder");
        // Set before any teardown so a concurrent decodeFrame stops at its next releasing check.
        setReleasing(true);

        // With a decoder thread, teardown is queued behind any initDecoder task still waiting
        // there.
        if (handler == null) {
            releaseCodec();
        } else {
            handler.post(() -> releaseCodec());
        }
    }

    @CalledByNative
    public void rewind() {
        seekTo(0);
        // The flags are cleared even when seekTo returns false because the decoder is not
        // prepared.
        inputEos = false;
        outputEos = false;
        outputReady = false;
    }

    /**
     * 跳转进度到指定时间戳，在解码时有效
     *
     * @param us 定位到的时间
     */
    @CalledByNative
    public boolean seekTo(long us) {
        if (!isDecoderReady()) {
            return false;
        }
        // Negative targets are clamped to 0 because -1 is the marker for no pending seek.
        if (us > 0) {
            seekTargetUs.set(us);
        } else {
            seekTargetUs.set(0);
        }
        return true;
    }

    /**
     * 直接拷贝，copy from decoder output.
     *
     * @param source 解码器输出缓冲区
     */
    private void copyToOutputBuffer(ByteBuffer source) {
        // Grows to exactly source.limit() bytes only when the current capacity is too small;
        // smaller frames reuse the buffer.
        if (outputBuffer == null || outputBuffer.capacity() < source.limit()) {
            if (outputBuffer != null) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            // 分配直接内存地址
            outputBuffer = ByteBuffer.allocateDirect(source.limit());
        }
        // Writing starts at 0 and the limit is the frame length, so the filled region is 0 to
        // limit.
        outputBuffer.position(0);
        outputBuffer.limit(source.limit());
        outputBuffer.put(source);
    }

    /**
     * 直接拷贝，copy from decoder output.
     *
     * @param source 解码器输出缓冲区
     * @param limit 有效数据长度
     */
    private void copyToOutputBuffer(ByteBuffer source, int limit) {
        // Same growth rule as the other copy, sized by the frame length limit passed in.
        if (outputBuffer == null || outputBuffer.capacity() < limit) {
            if (outputBuffer != null) {
                outputBuffer.clear();
                outputBuffer = null;
            }
            // 分配直接内存地址
            outputBuffer = ByteBuffer.allocateDirect(limit);
        }
        outputBuffer.position(0);
        outputBuffer.limit(limit);
        // The source limit is cut to info.size past its offset. Otherwise put could copy more than
        // limit bytes and overflow outputBuffer.
        source.limit(source.position() + limit);
        outputBuffer.put(source);
    }

    /**
     * Uses the same monitor as isReleasing, so the flag is seen across the native and decoder
     * threads.
     */
    private void setReleasing(boolean releasing) {
        synchronized (this) {
            this.releasing = releasing;
        }
    }

    private boolean initDecoder(String fileName) {
        // Clears any earlier seek target and marks status DECODER_RELEASED, which blocks both init
        // methods until this call finishes.
        seekTargetUs.set(-1);
        status = DECODER_RELEASED;
        lastSampleTimeUs = 0;

        try {
            // init extractor
            extractor = new MediaExtractor();
            extractor.setDataSource(fileName);
            // 清除轨道
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                extractor.unselectTrack(i);
            }
            List<String> excludeCodecs = null;
            // Tracks whose MIME type is in EXCLUDED_DECODER_MIMES are skipped, so a file whose
            // only audio track is excluded fails to prepare.
            if (ConfigStore.has(ConfigKeys.EXCLUDED_DECODER_MIMES)) {
                excludeCodecs = ConfigStore.getList(ConfigKeys.EXCLUDED_DECODER_MIMES);
            }
            for (int i = 0; i < trackCount; i++) {
                // When a codec is configured the loop breaks, leaving trackFormat as the chosen
                // track's format for the channel, rate and duration getters.
                trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.contains("audio/") && (excludeCodecs == null || !excludeCodecs
                        .contains(mime))) {
                    extractor.selectTrack(i);
                    if (DeviceInfo.isAtLeastApi21()) {
                        // API>=21 可以通过name进行选择解码器
                        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
                        String codecName = mediaCodecList.findDecoderForFormat(trackFormat);
                        if (StringUtils.isNotEmpty(codecName)) {
                            codec = MediaCodec.createByCodecName(codecName);
                            Trace.info(TAG, "create codec by name: " + codecName);
                        }
                    }

                    if (codec == null) {
                        codec = MediaCodec.createDecoderByType(mime);
                        Trace.info(TAG, "create codec by type: " + mime);
                    }

                    if (codec != null) {
                        codec.configure(trackFormat, null, null, 0);
                        Trace.info(TAG, "configure codec:" + trackFormat.toString());
                        break;
                    }
                }
            }
            if (codec != null) {
                // Status turns DECODER_PREPARED only after start, so decodeFrame never feeds a
                // codec that is configured but not started.
                codec.start();
                status = DECODER_PREPARED;
                return true;
            }
        } catch (Exception e) {
            Trace.error(TAG, "init audio decoder exception, " + e.getMessage());
            release();
        }
        // Reached when no audio track gets a codec or when setup throws.
        status = DECODER_PREPARE_FAIL;
        return false;
    }

    private void releaseCodec() {
        // Skipped while a frame is in flight. releasing stays true, so decodeFrame calls release
        // again when done.
        if (decoding) {
            Trace.info(TAG, "release inner file decoder , decoding , return ");
            return;
        }

        try {
            if (codec != null) {
                Trace.info(TAG, DeviceInfo.isAtLeastApi18() ? "release codec:" + codec.getName() : "release codec");
                // A codec in its error state throws from stop; it is released all the same.
                try {
                    // stop comes before release, and release runs in the finally block so a
                    // throwing stop still frees the codec.
                    codec.stop();
                } finally {
                    codec.release();
                    codec = null;
                }
            }
        } catch (Exception e) {
            Trace.error(TAG, "release MediaCodec exception:" + e.getMessage());
        }

        // The extractor is freed after the codec that consumed its samples.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (handler != null) {
            HandlerUtils.quitLooperOf(handler);
            handler = null;
        }

        trackFormat = null;

        // Reset here so a decoder prepared again afterwards starts without end-of-stream state.
        inputEos = false;
        outputEos = false;
        outputReady = false;

        // Cleared last, just after status goes back to DECODER_INIT, so a new init is accepted
        // only after teardown finishes and decodeFrame never sees a prepared decoder without a
        // pending release.
        status = DECODER_INIT;
        setReleasing(false);
    }

    /** 检测当前是否在停止中 */
    private boolean isReleasing() {
        synchronized (this) {
            return releasing;
        }
    }

    /** 检测当前是否属于解码就绪 */
    private boolean isDecoderReady() {
        // Only DECODER_PREPARED counts, so during preparation, after failure or after release,
        // decodeFrame and seekTo return false.
        return status == DECODER_PREPARED;
    }

}
