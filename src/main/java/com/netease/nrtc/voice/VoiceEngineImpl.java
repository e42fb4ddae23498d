/*
 * Wraps a voice engine object and forwards configuration, mixing, effect, recording and playback
 * calls to it, turning each result into an int or boolean. Every forwarded call sits between
 * engine.acquire(false) and engine.release(), and falls back to a default value when the acquire
 * fails. startEngine takes one acquire(true) that it does not release, and dispose ends with the
 * matching release. Capture runs through the inner AudioCaptureSender: startSender starts the
 * engine's send path, then the recorder. Recorder PCM goes through onAudioData and deliverFrame
 * into an AudioFrame, past an optional listener filter, and into engine.pushAudioFrame. Engine
 * callbacks are passed on to the AudioEffectListener or the AudioFrameHandler, and lock guards the
 * shared sender and externalAudioSource fields.
 */
package com.netease.nrtc.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.AudioFrameHandler;
import com.netease.nrtc.reporter.apm.ApmReporter;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.stats.ApmStats;
import com.netease.nrtc.stats.AudioConfigStats;
import com.netease.nrtc.stats.AudioStats;
import com.netease.nrtc.voice.codecinst.AudioCodecInst;
import com.netease.nrtc.voice.device.AudioDeviceUtils;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.device.AudioRecorderFactory;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;
import com.netease.nrtc.voice.internal.AudioNativeCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 引擎实现
 */
public class VoiceEngineImpl implements AudioRecorder.AudioRecorderListener, AudioNativeCallback {

    /**
     * Holds the application context from the constructor, later handed to AudioRecorderFactory and
     * ApmReporter.
     */
    private Context context;
    /**
     * Built with this object, which implements AudioNativeCallback, so engine events come back
     * through the overridden callbacks below.
     */
    private VoiceEngineNative engine;
    /**
     * Updated only when applyConfig manages to acquire the engine; a failed acquire leaves the
     * previous settings in place.
     */
    private AudioCodecInst config;
    private String cachePath;
    /**
     * Playing state of the mixing track: startMixing and stopMixing switch it on an engine result
     * of 0, and seek, pause and resume return -1 while it is not playing.
     */
    private AudioMixing mixing = new AudioMixing();
    private AudioFrameHandler audioFrameHandler;
    private AudioEffectListener listener;

    /**
     * Created lazily by startSender and cleared by stopSession; every access except dispose holds
     * lock.
     */
    private AudioCaptureSender sender = null;
    /**
     * Read only when startSender builds a new sender, so a change does not reach a sender that
     * already exists.
     */
    private boolean externalAudioSource;

    private final Object lock = new Object();
    /**
     * Atomic because deliverFrame reads it for every captured frame without taking lock.
     */
    private AtomicBoolean frameFilterEnabled = new AtomicBoolean(false);

    public VoiceEngineImpl(Context context, AudioFrameHandler audioFrameHandler, AudioEffectListener listener, String cachePath) {
        this.context = context.getApplicationContext();
        this.engine = new VoiceEngineNative(this);
        this.audioFrameHandler = audioFrameHandler;
        this.listener = listener;
        this.externalAudioSource = false;//默认不是外部音频源
        this.cachePath = cachePath;
        // A static call on AudioRecorder, so a new engine always begins with the microphone
        // unmuted.
        AudioRecorder.setMicrophoneMute(false);
    }

    /**
     * The codec settings are recorded and sent to the engine only if the engine can be acquired;
     * otherwise the call does nothing.
     */
    public void applyConfig(AudioCodecInst inst){
        if(engine.acquire(false)) {
            config = inst;
            engine.applyConfig(inst.codecType, inst.sampleRate, inst.frameSize, inst.bitrate, inst.channelCount, inst.codecIndex, inst.fec, inst.dtx, inst.packetLoss, inst.redundancy, inst.mode);
            engine.release();
        }
    }

    public boolean isRunning(){
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.isRunning();
            engine.release();
        }
        return ret;
    }

    /**
     * Capture is stopped and the sender dropped before the engine's send path is stopped. The next
     * startSender then builds a fresh sender with the current external flag and device type.
     * Returns true only when stopSend returns 0.
     */
    public boolean stopSession(){
        synchronized (lock) {
            if (sender != null) {
                sender.stop();
                sender = null;
            }
        }
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.stopSend() == 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    /**
     * isAuxiliaryStream comes from AudioCaptureSender.start, where it is true for sourceType 1.
     */
    private int getAudioSource(boolean isAuxiliaryStream){
        // VOICE_COMMUNICATION is returned unchanged when the engine cannot be acquired.
        int ret = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        if(engine.acquire(false)){
            ret = engine.getAudioSource(isAuxiliaryStream);
            engine.release();
        }
        return ret;
    }

    /**
     * A null or empty cachePath skips the engine call; otherwise a trailing slash is appended, so
     * "/data/cache" is passed on as "/data/cache/".
     */
    private void applyCachePath(){
        if(TextUtils.isEmpty(cachePath)){
            return;
        }
        if(engine.acquire(false)){
            engine.setCachePath(cachePath + "/");
            engine.release();
        }
    }

    /**
     * Goes to the static AudioRecorder state directly and does not involve the engine.
     */
    public int setMicrophoneMute(boolean enable){
        Trace.info("VoiceEngine", "setMicrophoneMute(" + enable + ")");
        return AudioRecorder.setMicrophoneMute(enable);
    }

    public int setFrameRate(int frame_rate){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setFrameRate(frame_rate);
            engine.release();
        }
        return ret;
    }

    public int setCaptureGain(float gain){
        if(engine.acquire(false)){
            engine.setCaptureGain(gain);
            engine.release();
        }
        return -1;
    }

    /**
     * Input devices are compared by the category that AudioDeviceUtils.getDeviceType maps them to.
     * The recorder is restarted only when the category changes, while the engine is told of every
     * switch together with that flag.
     */
    public void switchInputDevice(int oldDevType, int newDevType) {
        boolean devTypeChanged;
        if (AudioDeviceUtils.getDeviceType(oldDevType) != AudioDeviceUtils.getDeviceType(newDevType)) {
            devTypeChanged = true;
        } else {
            devTypeChanged = false;
        }
        // restart record device
        if (devTypeChanged) {
            synchronized (lock) {
                if (sender != null) {
                    // restart returns false for a sender that is not capturing, so an idle sender
                    // is logged as a restart error.
                    boolean status = sender.restart();
                    Trace.info("VoiceEngine", -99999L, status ? "restart audio input device ok" : "restart audio input device error");
                }
            }
        }

        if (engine.acquire(false)) {
            engine.onInputDeviceChanged(oldDevType, devTypeChanged);
            engine.release();
        }
    }

    /**
     * The acquire(true) reference is kept on success and later released by dispose. applyCachePath
     * nests its own acquire(false)/release pair inside it.
     */
    public boolean startEngine(){
        if (engine.acquire(true)) {
            applyCachePath();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The order is: apply the codec config, create the sender if it is missing, and start the
     * recorder only after engine.startSend returns 0. A sender that is already started makes the
     * call return false. The result reflects startSend, not the recorder start.
     */
    public boolean startSender(int devType, AudioCodecInst inst){
        synchronized (lock) {
            applyConfig(inst);
            if (sender == null) {
                // devType becomes the sender's sourceType; a value of 1 later selects the
                // auxiliary-stream audio source.
                sender = new AudioCaptureSender(externalAudioSource, devType);
            }
            boolean ret = false;
            if (!sender.isStarted()) {
                if (engine.acquire(false)) {
                    ret = engine.startSend() == 0;
                    engine.release();
                }
                if (ret) {
                    sender.start();
                }
            } else {
                ret = false;
                Trace.info("VoiceEngine", "sender is already running");
            }
            return ret;
        }
    }

    /**
     * Used as the recorder's rate in AudioCaptureSender.start; 16000 Hz (and one channel in
     * getChannelCount) apply when the engine cannot be acquired.
     */
    private int getSampleRate() {
        int ret = 16000;
        if(engine.acquire(false)){
            ret = engine.getSampleRate();
            engine.release();
        }
        return ret;
    }

    private int getChannelCount() {
        int ret = 1;
        if(engine.acquire(false)){
            ret = engine.getChannelCount();
            engine.release();
        }
        return ret;
    }

    /**
     * On success this also calls startAudioEffect(0) under the same acquisition, as stopMixing and
     * stopRecording do. configureCapture, startMixing and startRecording call
     * setAudioEffectPosition(0) instead.
     */
    public int setProfile(int profile) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setProfile(profile);
            if (ret == 0) {
                engine.startAudioEffect(0);
            }
            engine.release();
        }
        return ret;
    }

    public int configureCapture(int sampleRate, int channelCount, boolean agcOn, float agcMaxGain) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.configureCapture(sampleRate, channelCount, agcOn, agcMaxGain);
            if (ret == 0) {
                engine.setAudioEffectPosition(0);
            }
            engine.release();
        }
        return ret;
    }

    public int setEffectLoader(AudioEffectLoader loader) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setEffectLoader(loader);
            engine.release();
        }
        return ret;
    }

    /**
     * mixing.onStarted runs only after the engine returns 0, so a rejected request leaves the
     * pause, resume and seek guards closed.
     */
    public int startMixing(String path, boolean loop, boolean replace, int cycles, float volume) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.startAudioMixing(path, loop, replace, cycles, volume);
            if (ret == 0) {
                engine.setAudioEffectPosition(0);
                mixing.onStarted();
            }
            engine.release();
        }
        return ret;
    }

    public int stopMixing() {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.stopAudioMixing();
            if (ret == 0) {
                engine.startAudioEffect(0);
                mixing.onStopped();
            }
            engine.release();
        }
        return ret;
    }

    /**
     * Returns -1 without calling the engine unless the mixing tracker reports that it is playing.
     */
    public int setMixingProgress(long progressMs) {
        if (!mixing.isPlaying()) {
            return -1;
        }
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setMixingProgress(progressMs);
            engine.release();
        }
        return ret;
    }

    public int pauseMixing() {
        if (!mixing.isPlaying()) {
            return -1;
        }
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.pauseAudioMixing();
            engine.release();
        }
        return ret;
    }

    public int resumeMixing() {
        if (!mixing.isPlaying()) {
            return -1;
        }
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.resumeAudioMixing();
            engine.release();
        }
        return ret;
    }

    public int setMixingSendVolume(float volume) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setAudioMixingSendVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int setMixingPlaybackVolume(float volume) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setAudioMixingPlaybackVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int setPlaybackVolume(float value) {
        if(engine.acquire(false)){
            engine.setPlaybackVolume(value);
            engine.release();
        }
        return -1;
    }

    public void setPlaybackMute(boolean enable) {
        if(engine.acquire(false)){
            engine.setPlaybackMute(enable);
            engine.release();
        }
    }

    /**
     * Accepted only in external-source mode, with -700 otherwise and -501 without a sender.
     * pushFrame adds -500 while the sender is not started. The lock keeps stopSession from
     * clearing sender in the middle of the call.
     */
    public int pushCapturedFrame(byte[] data, int offset, int length, int sampleRate, int numChannel, boolean auxiliaryStream) {
        synchronized (lock) {
            if (!externalAudioSource) {
                return -700;
            }
            if (sender != null) {
                return sender.pushFrame(data, offset, length, sampleRate, numChannel, auxiliaryStream);
            } else {
                return -501;
            }
        }
    }

    public boolean setAudioMixingPosition(long positionMs, long duration) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.setAudioMixingPosition(positionMs, duration);
            engine.release();
        }
        return ret;
    }

    public int enableAudioProcessing(boolean agc, boolean ans) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.enableAudioProcessing(agc, ans);
            engine.release();
        }
        return ret;
    }

    public int sendRawFrame(byte[] buffer, int len, int sampleRate, int channels) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.sendRawFrame(buffer, len, sampleRate, channels);
            engine.release();
        }
        return ret;
    }

    public boolean isAudioProcessing() {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.isAudioProcessing();
            engine.release();
        }
        return ret;
    }

    /**
     * Returns null when the engine cannot be acquired, so callers must check for null;
     * getAudioStats does the same.
     */
    public AudioConfigStats getConfigStats(){
        AudioConfigStats stats = null;
        if(engine.acquire(false)){
            stats = engine.getConfigStats();
            engine.release();
        }
        return stats;
    }

    public int getAudioDeviceState(int deviceType) {
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.getAudioDeviceState(deviceType);
            engine.release();
        }
        return ret;
    }

    public AudioStats getAudioStats(){
        AudioStats stats = null;
        if(engine.acquire(false)){
            stats = engine.getAudioStats();
            engine.release();
        }
        return stats;
    }

    /**
     * On success the capture-side effect position is reset, as startMixing does; stopRecording
     * makes the matching startAudioEffect(0) call.
     */
    public int startRecording(){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.startRecording();
            if(ret == 0){
                engine.setAudioEffectPosition(0);
            }
            engine.release();
        }
        return ret;
    }

    public int stopRecording(){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.stopRecording();
            if(ret == 0) {
                engine.startAudioEffect(0);
            }
            engine.release();
        }
        return ret;
    }

    public int setRecordGain(float gain){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setRecordGain(gain);
            engine.release();
        }
        return ret;
    }

    /**
     * The listener is called only when updateProgress reports that the progress counts as an
     * update, and it receives the shared mixing object itself.
     */
    @Override
    public void onAudioMixingProgress(long position, long total) {
        boolean progress = mixing.updateProgress(position, total);
        if (listener != null && progress) {
            listener.onAudioMixingProgress(mixing);
        }
    }

    @Override
    public void onAudioMixingEvent(int eventType) {
        if (listener != null) {
            listener.onAudioMixingEvent(eventType);
        }
    }

    /**
     * Stops the sender, then makes the release that balances startEngine's acquire(true).
     */
    public void dispose() {
        Trace.info("VoiceEngine", "dispose start");
        if (sender != null) {
            sender.stop();
            Trace.info("VoiceEngine", "dispose sender done.");
        }
        engine.release();
        Trace.info("VoiceEngine", "dispose engine done.");
    }

    public boolean enableDenoise() {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.enableDenoise() >= 0;
            engine.release();
        }
        return ret;
    }

    /**
     * Stats are read under the acquisition, but the engine is released before the report is built
     * and sent, so reporting runs outside it. Null stats send nothing.
     */
    public void reportStats(String reportUrl) {
        if(engine.acquire(false)){
            ApmStats stats = engine.getApmStats();
            engine.release();
            if (stats != null) {
                new ApmReporter(context, stats).setServerUrl(reportUrl).report();
            }
        }
    }

    public void enableEarback() {
        if(engine.acquire(false)){
            engine.enableEarback();
            engine.release();
        }
    }

    public void disableEarback(){
        if(engine.acquire(false)){
            engine.disableEarback();
            engine.release();
        }
    }

    /**
     * Success here means an engine result of exactly 0, as for pauseAudioEffect and
     * setVoiceProcessing. setEffectPosition, startAudioEffect, startLoopback and enableDenoise
     * accept any result of 0 or more.
     */
    public boolean stopAudioEffect(long soundId) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.stopAudioEffect(soundId) == 0 ? true: false;
            engine.release();
        }
        return ret;
    }

    public boolean setEffectEnabled(long soundId, boolean on) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.setEffectEnabled(soundId, on);
            engine.release();
        }
        return ret;
    }

    public boolean pauseAudioEffect(long soundId) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.pauseAudioEffect(soundId) == 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    public boolean isAudioEffectPlaying(long soundId) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.isAudioEffectPlaying(soundId);
            engine.release();
        }
        return ret;
    }

    public void releaseAudioEffect(long soundId){
        if(engine.acquire(false)){
            engine.releaseAudioEffect(soundId);
            engine.release();
        }
    }

    public void resumeAudioEffect(long soundId){
        if(engine.acquire(false)){
            engine.resumeAudioEffect(soundId);
            engine.release();
        }
    }

    public boolean setEffectPosition(long soundId) {
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.setAudioEffectPosition(soundId) >= 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    public boolean startAudioEffect(long soundId, int loopCount){
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.startAudioEffect(soundId, loopCount) >= 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    public boolean setVoiceProcessing(boolean on){
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.setVoiceProcessing(on) == 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    public int setCaptureDevice(int devType){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setCaptureDevice(devType);
            engine.release();
        }
        return ret;
    }

    public int getSpeakerLevels(long[] ids){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.getSpeakerLevels(ids);
            engine.release();
        }
        return ret;
    }

    @Override
    public void onReportSpeaker(int count, long ids[], int levels[], int totalLevel){
        if(listener != null){
            listener.onReportSpeaker(count, ids, levels, totalLevel);
        }
    }

    /**
     * The volume is clamped to 0 to 0x7fff (32767) before it reaches the engine: -5 becomes 0 and
     * 40000 becomes 32767. setSpeakerVolume clamps in the same way.
     */
    public int setRecordVolume(int volume) {
        if(volume < 0){
            volume = 0;
        }
        if(volume > 0x7fff){
            volume = 0x7fff;
        }
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setRecordVolume(volume);
            engine.release();
        }
        return ret;
    }

    public int setSpeakerVolume(int volume) {
        if(volume < 0){
            volume = 0;
        }
        if(volume > 0x7fff){
            volume = 0x7fff;
        }
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setSpeakerVolume(volume);
            engine.release();
        }
        return ret;
    }

    public void setEchoCancel(boolean on){
        if(engine.acquire(false)){
            engine.setEchoCancel(on);
            engine.release();
        }
    }

    public int setVad(boolean on){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setVad(on);
            engine.release();
        }
        return ret;
    }

    public int setVolumeLevel(int level){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setVolumeLevel(level);
            engine.release();
        }
        return ret;
    }

    public int setNoiseSuppression(int mode){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setNoiseSuppression(mode);
            engine.release();
        }
        return ret;
    }

    public int setAutoGain(boolean on){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setAutoGain(on);
            engine.release();
        }
        return ret;
    }

    public int setAgcLevel(int level){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setAgcLevel(level);
            engine.release();
        }
        return ret;
    }

    public int setEchoLevel(int level){
        int ret = -1;
        if(engine.acquire(false)){
            ret = engine.setEchoLevel(level);
            engine.release();
        }
        return ret;
    }

    public boolean startLoopback(){
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.startLoopback() >= 0 ? true : false;
            engine.release();
        }
        return ret;
    }

    public boolean stopLoopback(){
        boolean ret = false;
        if(engine.acquire(false)){
            ret = engine.stopLoopback();
            engine.release();
        }
        return ret;
    }

    /**
     * Device events reach the listener as numeric codes: 1 opening, 2 error, 3 warning, 4 closed,
     * 5 reset, which is sent with the text "opened".
     */
    @Override
    public void onError(String msg) {
        if(listener != null){
            listener.onAudioDeviceEvent(2, msg);
        }
    }

    @Override
    public void onWarning(String msg) {
        if(listener != null){
            listener.onAudioDeviceEvent(3, msg);
        }
    }

    @Override
    public void onReset() {
        if(listener != null){
            listener.onAudioDeviceEvent(5, "opened");
        }
    }

    /**
     * With no handler the frame is answered with -1, and onGetAudioFrame returns null.
     */
    @Override
    public int onSendAudioFrame(long time, WrappedNativeAudioFrame frame) {
        if(audioFrameHandler != null){
            return audioFrameHandler.onSendAudioFrame(time, frame);
        }
        return -1;
    }

    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long uid, int index) {
        if(audioFrameHandler != null){
            return audioFrameHandler.onGetAudioFrame(uid, index);
        }
        return null;
    }

    public boolean isExternalAudioSource() {
        synchronized (lock) {
            return externalAudioSource;
        }
    }

    public boolean isCapturing() {
        synchronized (lock) {
            return sender != null && sender.isStarted();
        }
    }

    /**
     * set external audio source before call {@code startSender}
     */
    public boolean setExternalAudioSource(boolean external) {
        // Only the flag is set, always returning true. It takes effect for the sender that the
        // next startSender creates.
        Trace.info("VoiceEngine", "setExternalAudioSource: " + external);
        synchronized (lock) {
            externalAudioSource = external;
            return true;
        }
    }

    @Override
    public void onStarted() {
        if(listener != null){
            listener.onAudioDeviceEvent(1, "opening");
        }
    }

    @Override
    public void onStopped() {
        if(listener != null){
            listener.onAudioDeviceEvent(4, "closed");
        }
    }

    /**
     * Read for every frame in deliverFrame, so a change applies from the next captured frame.
     */
    public void setFrameFilterEnabled(boolean enabled) {
        Trace.info("VoiceEngine", "frame filter -> " + enabled);
        frameFilterEnabled.set(enabled);
    }

    public boolean isFrameFilterEnabled() {
        return frameFilterEnabled.get();
    }

    @Override
    public void onAudioEffectPlayEvent(int soundId, int eventType) {
        if(listener != null){
            listener.onAudioEffectPlayEvent(soundId, eventType);
        }
    }

    /**
     * Owns the AudioRecorder for one capture session. The started flag gates both recorder PCM and
     * externally pushed frames.
     */
    private class AudioCaptureSender implements AudioRecorder.PcmCallback {
        private AtomicBoolean started = new AtomicBoolean(false);
        private AudioRecorder device;
        /**
         * One AudioFrame is reused for every frame, and its buffer is overwritten by each
         * deliverFrame call.
         */
        private AudioFrame audioFrame = new AudioFrame();
        /**
         * Makes the first-frame trace fire once per start, because stop clears it.
         */
        private boolean firstFrameCaptured = false;
        private final int sourceType;

        /**
         * The factory gets this sender as the PCM callback, the outer engine as recorder listener,
         * and the external flag that picks the recorder kind.
         */
        AudioCaptureSender(boolean externalAudioSource, int sourceType) {
            this.sourceType = sourceType;
            device = AudioRecorderFactory
                    .create(context, this, VoiceEngineImpl.this, externalAudioSource);
        }

        /**
         * Returns -500 before start and -501 without a device; otherwise the recorder's own
         * result.
         */
        public int pushFrame(byte[] data, int offset, int length, int sampleRate, int numChannel, boolean auxiliaryStream) {
            if (!started.get()) {
                return -500;
            }
            if (device != null) {
                return device.pushExternalFrame(data, offset, length, sampleRate, numChannel, auxiliaryStream);
            } else {
                return -501;
            }
        }

        @Override
        public int onAudioData(byte[] buffer, int len, int sampleRate, int numChannel, long timestampNs) {
            if (!started.get()) {
                return -500;
            }

            // frame duration in ms
            int duration = len * 1000 / (sampleRate * numChannel * 2);
            // Integer milliseconds: 640 bytes at 16000 Hz mono gives 640*1000/(16000*1*2) = 20.
            // Frames longer than 100 ms are refused with -600 and are never delivered.
            if (duration > 100) {
                return -600;
            }

            deliverFrame(buffer, len, numChannel, sampleRate);
            return 0;
        }

        private void deliverFrame(byte[] data, int len, int channels, int sampleRate) {
            if (!firstFrameCaptured) {
                Trace.info("VoiceEngine", -99998L,
                        "onFirstAudioFrameCaptured: len:" + len + ", sampleRate:" + sampleRate + ", channels:" + channels);
                firstFrameCaptured = true;
            }

            // clear resets the position to zero so put writes from the start of the buffer. The
            // buffer must have room for len bytes, or put throws BufferOverflowException.
            ByteBuffer buf = audioFrame.getData();
            ((Buffer) buf).clear();
            buf.put(data, 0, len);
            audioFrame.setSamplesPerSec(sampleRate);
            // 16-bit samples per channel. For example, 1920 bytes of stereo gives 480.
            audioFrame.setSamplesPerChannel(len / 2 / channels);
            audioFrame.setChannels(channels);

            // The listener may veto a frame. A false return drops it before the engine sees it.
            // The filter sees audioFrame after its data, rate and channel fields are filled.
            if (frameFilterEnabled.get()) {
                if (listener != null) {
                    if (!listener.onAudioFrameFilter(audioFrame)) {
                        return;
                    }
                }
            }
            // A failed acquire drops the frame silently. The finally block releases the engine
            // even if pushAudioFrame throws.
            if(engine.acquire(false)){
                // Back to a byte count: 480 stereo samples give 1920.
                int lengthInBytes = audioFrame.getSamplesPerChannel() * audioFrame.getChannels() * 2;
                try {
                    engine.pushAudioFrame(buf, lengthInBytes, 0, audioFrame.getChannels(), audioFrame.getSamplesPerSec(), 0);
                } finally {
                    engine.release();
                }
            }
        }

        public boolean start() {
            // compareAndSet makes a second start a no-op that returns true. The flag is set before
            // startRecording, so onAudioData accepts frames that arrive while the device starts; a
            // device that fails to start clears it again.
            if (started.compareAndSet(false, true)) {
                // getAudioSource, getSampleRate and getChannelCount each take their own engine
                // acquisition and fall back to their defaults on failure. A null device counts as
                // a failed start.
                boolean ret = device != null
                        && device.startRecording(getAudioSource(sourceType == 1), getSampleRate(), getChannelCount());
                if (!ret) {
                    started.set(false);
                }
                return ret;
            } else {
                return true;
            }
        }

        /**
         * compareAndSet lets only the first stop of a running sender reach stopRecording; a
         * repeated stop does nothing.
         */
        public void stop() {
            if (started.compareAndSet(true, false)) {
                if (device != null) {
                    device.stopRecording();
                    firstFrameCaptured = false;
                }
            }
        }

        /**
         * Only a running sender is stopped and started again, with the result coming from start;
         * an idle sender returns false and stays stopped.
         */
        public boolean restart() {
            Trace.info("VoiceEngine", -99999L, "restart audio input device");
            if (isStarted()){
                stop();
                return start();
            }
            return false;
        }

        public boolean isStarted() {
            return started.get();
        }
    }
}
