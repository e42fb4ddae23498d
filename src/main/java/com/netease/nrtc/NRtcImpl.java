/*
 * Adapts an RTC engine to the NRtc API: nearly every public call checks that the engine still
 * exists and forwards to it, and each IRtcEventHandler event is passed on to the caller's
 * callback. Joining a channel takes two stages on two threads. joinChannel checks its input and
 * queues fetchChannelConfig on the TaskManager handler, which fetches a channel configuration over
 * HTTP with growing delays, adds settings kept in local fields, and hands the config to
 * joinEngineChannel on the main looper. Parameters set beforehand (session mode, live mode, server
 * recording, p2p, proxy, private server) are held in fields and folded into the request or the
 * config. Errors from either stage reach the callback's onError on the main thread.
 */
package com.netease.nrtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nrtc.task.TaskManager;
import com.netease.nrtc.net.NetUtils;
import com.netease.nrtc.b.UrlValidator;
import com.netease.nrtc.util.network.NetworkType;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.FileUtils;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.a.ChecksumUtils;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.http.UrlEncoder;
import com.netease.nrtc.base.device.DeviceUtils;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.impl.ChannelConfigResponse;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.reporter.feedback.FeedbackReporter;
import com.netease.nrtc.sdk.NRtc;
import com.netease.nrtc.sdk.NRtcCallback;
import com.netease.nrtc.sdk.NRtcCallbackEx;
import com.netease.nrtc.sdk.NRtcConstants;
import com.netease.nrtc.sdk.NRtcEx;
import com.netease.nrtc.sdk.NRtcNetworkProxy;
import com.netease.nrtc.sdk.NRtcParameters;
import com.netease.nrtc.sdk.NRtcRoomServerCallback;
import com.netease.nrtc.sdk.NRtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps IRtcEngine behind the NRtc API and forwards engine events to the caller's NRtcCallback.
 * callState values are 1 (free to join), 2 (config request running), 3 (engine join issued) and 4
 * (leaving). joinChannel moves 1 to 2, a failed config request moves 2 back to 1, joinEngineChannel
 * moves to 3, and leaveChannel always ends at 1. Once dispose() has run, engine calls return -501
 * (some -1) or false/0/null, and callbacks are dropped.
 */
public class NRtcImpl extends NRtcEx implements IRtcEventHandler {
    private static final String TAG = "NRtcImpl";
    /**
     * Upper bound for the retry counter in fetchChannelConfig. Because the counter starts at -1
     * and is tested before it is incremented, the HTTP request is tried four times in total before
     * the last response is judged.
     */
    private static final int REQUEST_DEFAULT_RETRY_TIME = 3;
    /**
     * Static, so every instance shares one value. The constructor, loadServerFromMetaData and
     * applyParameters all overwrite it, and buildRequestUrl reads it each time a URL is built. A
     * change made through one instance therefore redirects later config requests of all instances.
     */
    private static String channelInfoServer = "http://127.0.0.1:18650/rtc/getChannelInfos.action";

    /**
     * Cleared by dispose(). Every forwarder copies it to a local before checking it, so a dispose
     * on another thread between the check and the call cannot turn into a null dereference.
     */
    private NRtcCallback callback;
    /**
     * Null only after dispose(). This null is the condition every wrapper method tests before
     * delegating.
     */
    private IRtcEngine engine;
    /**
     * Written on the TaskManager thread when a config response is accepted, and read on other
     * threads by rate() and onJoinedChannel, hence volatile. It stays 0 until the first accepted
     * config.
     */
    private volatile long channelId;
    /**
     * Runs joinEngineChannel, posted join errors and main-area results on the main looper, so the
     * callback sees them on that thread.
     */
    private Handler mainHandler;
    private String appKey;
    /**
     * Atomic because the state is changed from three threads: joinChannel and leaveChannel on the
     * caller's thread, the config failure path on the TaskManager thread, and joinEngineChannel on
     * the main thread.
     */
    private AtomicInteger callState;
    private Context appContext;
    private String logDir;
    /**
     * Only used by rate(), which passes it to FeedbackReporter. It is null when no server
     * addresses could be resolved.
     */
    private String functionServer;
    /**
     * Elapsed-realtime stamp of the latest joinChannel call. It is passed to the engine when
     * joinEngineChannel finally joins, so the engine can measure from the caller's request rather
     * than from the HTTP reply.
     */
    private long joinStartTime;

    /**
     * multiSessionMode and liveMode are copied into ChannelInfoRequest when joinChannel runs, so a
     * change made after that only affects the next join.
     */
    private boolean multiSessionMode = false;
    /**
     * The three server-record flags are read when a config response is accepted, and each is ANDed
     * with the server's permission. The result is written back, so one response that disallows
     * recording leaves them false until setParameters sets them again.
     */
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;
    private boolean liveMode = false;
    /**
     * Defaults to true. Only a false value changes the config, and only where NetUtils reports p2p
     * as configurable.
     */
    private boolean p2pEnabled = true;
    /**
     * Read only when a config response is processed, so a proxy must be set before that response
     * arrives to take effect for the join.
     */
    private NRtcNetworkProxy networkProxy = null;

    public NRtcImpl(Context context, String appKey, boolean enableVideo, int logLevel, String logFilePath,
                    NRtcServerAddresses serverAddresses, NRtcCallback callback) throws Exception {
        // Argument failures are logged and rethrown as a plain Exception carrying the same
        // message, so callers only see Exception.
        try {
            Preconditions.checkArgument(context != null, "Context is null");
            Preconditions.checkArgument(callback != null, "Callback is null");
        } catch (Exception e) {
            Log.e(TAG, "exception -> " + e);
            throw new Exception(e.getMessage());
        }
        callState = new AtomicInteger(1);
        this.callback = callback;
        this.appKey = appKey;
        // Explicit addresses win. Without them the privatization config read from the context is
        // used, which may be null, and later steps check for that.
        RtcServerAddresses addresses = resolveServerAddresses(serverAddresses, context);
        // appContext must be set before resolveLogDir and loadServerFromMetaData, which both read
        // it. resolveServerAddresses above still works from the caller's context.
        appContext = context.getApplicationContext();
        logDir = resolveLogDir(logFilePath);
        // The engine gets this object as its event handler, so all engine events enter through the
        // IRtcEventHandler methods below.
        engine = IRtcEngine.create(appContext, appKey, this, enableVideo, logLevel, logDir, addresses);
        functionServer = addresses != null ? addresses.functionServer : null;
        // for main thread
        mainHandler = new Handler(Looper.getMainLooper());
        // The meta-data value is applied first so that a valid channelServer from the addresses,
        // checked next, overrides it. For example, meta-data URL A followed by a valid address B
        // leaves B, while an invalid B leaves A.
        loadServerFromMetaData();
        if (addresses != null) {
            if (UrlValidator.isValid(addresses.channelServer)) {
                channelInfoServer = addresses.channelServer;
            }
            if (UrlValidator.isValid(addresses.netDetectServer)) {
                // Sets the net-detect server through a static call on INetDetectEngine, not on
                // this instance.
                INetDetectEngine.setCustomNetDetectServer(addresses.netDetectServer);
            }
        }
    }

    @Override
    public int disableVideo() {
        if (engine == null) {
            return -501;
        }
        return engine.disableVideo();
    }

    @SuppressLint("NewApi")
    @Override
    public int dispose() {
        // Returns the engine's own result, or 0 if the engine was already gone. callState is left
        // as it was.
        int res = 0;
        if (engine != null) {
            res = engine.dispose();
        }
        engine = null;
        callback = null;
        return res;
    }

    @Override
    public int enableVideo() {
        if (engine == null) {
            return -501;
        }
        return engine.enableVideo();
    }

    @Override
    public int getRole() {
        // Returns 0 when the engine is gone.
        return engine != null ? engine.getRole() : 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return engine != null && engine.isAutoPublishVideo();
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return engine != null && engine.isAutoSubscribeAudio();
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return engine != null && engine.isAutoSubscribeVideo();
    }

    @Override
    public boolean localAudioStreamMuted() {
        return engine != null && engine.localAudioStreamMuted();
    }

    @Override
    public boolean allRemoteAudioStreamMuted() {
        // Queries with uid -1, the same uid that muteAllRemoteAudioStream passes when muting.
        return remoteAudioStreamMuted(-1L);
    }

    @Override
    public boolean localVideoStreamMuted() {
        return engine != null && engine.localVideoStreamMuted();
    }

    @Override
    public int joinChannel(String token, String channelName, long uid) {
        Trace.info(TAG, "joinChannel, name = " + channelName + ", uid = " + uid);
        int ret;
        // Stamped before validation, so even a rejected call overwrites the previous value.
        joinStartTime = SystemClock.elapsedRealtime();
        if (StringUtils.isEmpty(channelName)) {
            Trace.error(TAG, "joinChannel error: channel name is empty!");
            ret = -400;
        } else if (uid == 0) {
            Trace.error(TAG, "joinChannel error: uid == 0!");
            ret = -400;
        } else if (callState.compareAndSet(1, 2)) {
            ret = startChannelRequest(token, channelName, uid);
        } else {
            Trace.error(TAG, "joinChannel error: statue illegal!");
            ret = -500;
        }
        return ret;
    }

    /**
     * Copies token, name, uid, app key and the two mode flags into an immutable request on the
     * caller's thread. The blocking HTTP work then runs on the TaskManager handler, and this
     * method returns 0 without waiting.
     */
    private int startChannelRequest(String token, String channelName, long uid) {
        final ChannelInfoRequest req = new ChannelInfoRequest(token, channelName, uid, appKey, multiSessionMode, liveMode);
        ThreadUtils.runOnHandler(TaskManager.getInstance().getHandler(), new Runnable() {
            @Override
            public void run() {
                fetchChannelConfig(req);
            }
        });
        return 0;
    }

    /**
     * Copies the six public address fields one by one into the engine's address type. Without
     * caller addresses, the privatization config is returned unchanged.
     */
    private RtcServerAddresses resolveServerAddresses(NRtcServerAddresses nrtcServerAddresses, Context context) {
        RtcServerAddresses addresses;
        if (nrtcServerAddresses != null) {
            addresses = new RtcServerAddresses();
            addresses.channelServer = nrtcServerAddresses.channelServer;
            addresses.compatServer = nrtcServerAddresses.compatServer;
            addresses.functionServer = nrtcServerAddresses.functionServer;
            addresses.netDetectServer = nrtcServerAddresses.netDetectServer;
            addresses.roomServer = nrtcServerAddresses.roomServer;
            addresses.statisticsServer = nrtcServerAddresses.statisticsServer;
        } else {
            addresses = RtcPrivatizationConfig.getServerAddress(context);
        }
        return addresses;
    }

    @Override
    public int leaveChannel() {
        int value = 0;
        if (callState.compareAndSet(3, 4) && engine != null) {
            engine.leaveChannel();
        } else {
            value = -500;
        }
        // force reset status
        callState.set(1);
        return value;
    }

    @Override
    public int muteLocalAudioStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalAudioStream(mute);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteLocalVideoStream(mute);
    }

    @Override
    public int muteAllRemoteAudioStream(boolean mute) {
        // Delegates with uid -1; allRemoteAudioStreamMuted queries with the same value.
        return muteRemoteAudioStream(-1, mute);
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteAudioStream(uid, mute);
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.muteRemoteVideoStream(uid, mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        return engine != null && engine.isMicrophoneMute();
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return engine != null && engine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return engine != null && engine.remoteVideoStreamMuted(uid);
    }

    @Override
    public void rate(int score, String description) {
        // Works even after dispose, since it needs only the context, the log directory and
        // channelId. channelId is 0 if no config was ever accepted.
        FeedbackReporter.feedback(appContext, channelId, logDir, score, description, functionServer);
    }

    @Override
    public void setAsMainArea(long uid, NRtcRoomServerCallback roomServerCallback) {
        // The engine is read once into a local, so a concurrent dispose cannot null it between the
        // check and the call.
        IRtcEngine rtcEngine = engine;
        if (rtcEngine == null) {
            if (roomServerCallback != null) {
                // With no engine, the callback is answered at once on the caller's thread. With an
                // engine, the answer is posted to the main looper below.
                roomServerCallback.onResult(-501, "mEngine == null");
            }
            return;
        }
        rtcEngine.setAsMainArea(uid, (code, message) -> {
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (roomServerCallback != null) {
                            roomServerCallback.onResult(code, message);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void selectAudioDevice(int audioType) {
        if (engine != null) {
            engine.selectAudioDevice(audioType);
        }
    }

    @Override
    public int setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        if (engine == null) {
            // These subscription and publishing wrappers return -1 rather than -501 when the
            // engine is gone.
            return -1;
        }
        return engine.setAutoPublish(autoPublish, autoSubscribe);
    }

    @Override
    public int setChannelProfile(int profile) {
        if (engine == null) {
            return -501;
        }
        return engine.setChannelProfile(profile);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enable, boolean playback, boolean replace) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioMixingStream(enable, playback, replace);
    }

    @Override
    public int setExternalAudioSource(boolean enable) {
        if (engine == null) {
            return -501;
        }
        return engine.setExternalAudioSource(enable);
    }

    @Override
    public int setMicrophoneMute(boolean mute) {
        if (engine == null) {
            return -501;
        }
        return engine.setMicrophoneMute(mute);
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        if (engine == null) {
            return -501;
        }
        return engine.setPlayCapturedAudioVolume(volume);
    }

    @Override
    public int setRole(int role) {
        if (engine == null) {
            return -501;
        }
        return engine.setRole(role);
    }

    @Override
    public int setSpeaker(boolean enable) {
        if (engine == null) {
            return -501;
        }
        // A success code from the engine is checked against the speakerphone state read back. If
        // isSpeakerphoneOn disagrees with the request, -1 is returned; for example,
        // setSpeaker(true) with a read-back of false gives -1.
        int res = engine.setSpeakerphoneOn(enable);
        if (res == 0) {
            res = speakerEnabled() == enable ? 0 : -1;
        }
        return res;
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        if (engine == null) {
            return -501;
        }
        return engine.setVideoQualityStrategy(strategy);
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer capturer) {
        if (engine == null) {
            return -501;
        }
        return engine.setupVideoCapturer(capturer);
    }

    @Override
    public int startAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioRecording();
    }

    @Override
    public int startAudioRecording(int quality) {
        if (engine == null) {
            return -501;
        }
        return engine.startAudioRecording(quality);
    }

    @Override
    public int stopAudioRecording() {
        if (engine == null) {
            return -501;
        }
        return engine.stopAudioRecording();
    }

    @Override
    public int startPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.startPlayCapturedAudio();
    }

    @Override
    public int stopPlayCapturedAudio() {
        if (engine == null) {
            return -501;
        }
        return engine.stopPlayCapturedAudio();
    }

    @Override
    public int startVideoPreview() {
        if (engine == null) {
            return -501;
        }
        return engine.startVideoPreview();
    }

    @Override
    public int stopVideoPreview() {
        if (engine == null) {
            return -501;
        }
        return engine.stopVideoPreview();
    }

    @Override
    public boolean speakerEnabled() {
        return engine != null && engine.isSpeakerphoneOn();
    }

    @Override
    public int subscribeActiveAudio() {
        if (engine == null) {
            return -1;
        }
        return engine.subscribeActiveAudio();
    }

    @Override
    public int subscribeVideo(long account) {
        if (engine == null) {
            return -1;
        }
        return engine.subscribeVideo(account);
    }

    @Override
    public int publishVideo() {
        if (engine != null) {
            return engine.publishVideo();
        }
        return -1;
    }

    @Override
    public int unpublishVideo() {
        if (engine != null) {
            return engine.unpublishVideo();
        }
        return -1;
    }

    @Override
    public int unsubscribeActiveAudio() {
        if (engine == null) {
            return -1;
        }
        return engine.unsubscribeActiveAudio();
    }

    @Override
    public int unsubscribeVideo(long account) {
        if (engine == null) {
            return -1;
        }
        return engine.unsubscribeVideo(account);
    }

    @Override
    public int updateSharedEGLContext(EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext) {
        if (engine == null) {
            return -501;
        }
        return engine.updateSharedEGLContext(eglContext);
    }

    @Override
    public void onSessionStats(SessionStats sessionStats) {
        // Copies the callback to a local, as every forwarder below does, so a dispose() on another
        // thread between the check and the call is harmless.
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onSessionStats(sessionStats);
        }
    }

    @Override
    public void setParameters(NRtcParameters parameters) {
        // Null parameters throw through Preconditions. Local fields are updated even when the
        // engine is gone, so settings made after dispose still change the shared channel server.
        Preconditions.checkArgument(parameters != null, "parameters is null");
        applyParameters(parameters);
        if (engine != null) {
            engine.setParameters(parameters.getRawParameters());
        }
    }

    @Override
    public NRtcParameters getParameters(NRtcParameters parameters) {
        // A null argument is sent to the engine as a null request. The engine's answer is wrapped
        // in a fresh NRtcParameters, and null is returned when there is no engine.
        if (engine != null) {
            NRtcParameters nRtcParameters = new NRtcParameters();
            nRtcParameters.setRawParameters(
                    engine.getParameters(parameters != null ? parameters.getRawParameters() : null));
            return nRtcParameters;
        } else {
            return null;
        }
    }

    @Override
    public <T> void setParameter(NRtcParameters.Key<T> key, T value) {
        // Builds a one-key parameter set so a single value goes through the same local handling
        // and engine call as setParameters. Unlike setParameters, a null key throws via
        // requireNonNull.
        Preconditions.requireNonNull(key, "key is null");
        NRtcParameters nRtcParameters = new NRtcParameters();
        nRtcParameters.set(key, value);
        applyParameters(nRtcParameters);
        if (engine != null) {
            engine.setParameters(nRtcParameters.getRawParameters());
        }
    }

    @Override
    public <T> T getParameter(NRtcParameters.Key<T> key) {
        // Asks the engine for the requested key only. Null comes back when there is no engine or
        // the answer lacks the key, so an absent key and a stored null look the same.
        NRtcParameters nRtcParameters = new NRtcParameters();
        nRtcParameters.setRequestKey(key);
        NRtcParameters outPara = getParameters(nRtcParameters);
        if (outPara != null && outPara.containsKey(key)) {
            return outPara.get(key);
        }
        return null;
    }

    private void applyParameters(NRtcParameters parameters) {
        // Copies session keys into fields that the join flow reads later. A key that is absent
        // leaves its field unchanged, so a partial update does not reset other settings.
        RtcParameters rtcParameters = parameters.getRawParameters();
        if (rtcParameters.containsKey("key_session_multi_mode")) {
            multiSessionMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_MULTI_MODE);
        }
        if (rtcParameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(NRtcParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rtcParameters.containsKey("key_server_record_speaker")) {
            serverRecordSpeaker = parameters.getBoolean(NRtcParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rtcParameters.containsKey("key_session_live_mode")) {
            liveMode = parameters.getBoolean(NRtcParameters.KEY_SESSION_LIVE_MODE);
        }
        // The p2p and private-server keys are removed from the raw set once read, unlike the five
        // keys above, which stay in it.
        if (rtcParameters.containsKey("key_net_p2p")) {
            p2pEnabled = rtcParameters.getBoolean("key_net_p2p");
            rtcParameters.removeParameters("key_net_p2p");
        }
        if (rtcParameters.containsKey("key_session_private_server")) {
            // Writes the static channelInfoServer, so config requests of every instance go to this
            // URL from the next URL build on. The URL validation the constructor applies is not
            // used here.
            channelInfoServer = rtcParameters.getString("key_session_private_server");
            rtcParameters.removeParameters("key_session_private_server");
        }
    }

    @Override
    public void setNetworkProxy(NRtcNetworkProxy proxy) {
        // Stored as given. fetchChannelConfig copies its fields into the engine's proxy type when
        // it builds a config.
        this.networkProxy = proxy;
    }

    @Override
    public int startAudioMixing(String file, boolean loop, boolean replace, int cycles, float initVolume) {
        if (engine != null) {
            return engine.startAudioMixing(file, loop, replace, cycles, initVolume);
        }
        return -501;
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        if (engine != null) {
            return engine.setAudioMixingSendVolume(volume);
        }
        return -501;
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        if (engine != null) {
            return engine.setAudioMixingPlaybackVolume(volume);
        }
        return -501;
    }

    @Override
    public int pauseAudioMixing() {
        if (engine != null) {
            return engine.pauseAudioMixing();
        }
        return -501;
    }

    @Override
    public int stopAudioMixing() {
        if (engine != null) {
            return engine.stopAudioMixing();
        }
        return -501;
    }

    @Override
    public int resumeAudioMixing() {
        if (engine != null) {
            return engine.resumeAudioMixing();
        }
        return -501;
    }

    @Override
    public int seekAudioMixing(long timeMs) {
        if (engine != null) {
            return engine.seekAudioMixing(timeMs);
        }
        return -501;
    }

    @Override
    public int playAudioEffect(int playId, int loopCycle, boolean replace, float initVolume) {
        if (engine != null) {
            return engine.playAudioEffect(playId, loopCycle, replace, initVolume);
        }
        return -501;
    }

    @Override
    public int stopPlayAudioEffect(int playId) {
        if (engine != null) {
            return engine.stopPlayAudioEffect(playId);
        }
        return -501;
    }

    @Override
    public void preloadAudioEffect(int playId, String file) {
        if (engine != null) {
            engine.preloadAudioEffect(playId, file);
        }
    }

    @Override
    public int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels, int bytesPerSample,
                                     boolean blocking) {
        if (engine != null) {
            return engine.pushExternalAudioData(data, samples, sampleRate, channels, bytesPerSample, blocking);
        }
        return -501;
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int samples, int sampleRate, int channels) {
        if (engine != null) {
            return engine.pushExternalAudioMixingStream(data, samples, sampleRate, channels);
        }
        return -501;
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender renderer, int zOrder, boolean mirror) {
        if (engine != null) {
            return engine.setupLocalVideoRenderer(renderer, zOrder, mirror);
        }
        return -501;
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender renderer, long user, int zOrder, boolean mirror) {
        if (engine != null) {
            return engine.setupRemoteVideoRenderer(renderer, user, zOrder, mirror);
        }
        return -501;
    }

    @Override
    public int takeSnapshot(long uid) {
        if (engine != null) {
            return engine.takeSnapshot(uid);
        }
        return -501;
    }

    @Override
    public int startAVRecording(long uid) {
        if (engine != null) {
            return engine.startAVRecording(uid);
        }
        return -501;
    }

    @Override
    public int stopAVRecording(long uid) {
        if (engine != null) {
            return engine.stopAVRecording(uid);
        }
        return -501;
    }

    @Override
    public NRtcNetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    private void loadServerFromMetaData() {
        try {
            // Any failure, such as the package not being found, is logged and ignored, leaving
            // channelInfoServer as it was. An empty meta-data value is ignored too.
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai == null || ai.metaData == null) {
                return;
            }
            String url = ai.metaData.getString("com.netease.nrtc.server");
            if (StringUtils.isNotEmpty(url)) {
                channelInfoServer = url;
            }
        } catch (Throwable e) {
            Trace.error(TAG, e.getMessage());
        }
    }

    private void notifyError(int phase, int errorCode) {
        // Logs and reports only when a callback exists, so after dispose errors disappear without
        // a log line. Callers run on the main looper as well as on engine threads.
        NRtcCallback callback = this.callback;
        if (callback != null) {
            Trace.error(TAG, "onError(" + phase + "#" + errorCode + ")");
            callback.onError(phase, errorCode);
        }
    }

    private void fetchChannelConfig(ChannelInfoRequest request) {
        // Runs on the TaskManager handler and blocks it through every retry and sleep. After the
        // loop, the outcome is exactly one of: -1 when the query cannot be built, -2 with no
        // response, the HTTP status for a non-200 reply, -3 for a body that cannot be parsed, the
        // body's own code when it is not 200, or a join handed to the main looper.
        Trace.info(TAG, "request with req");
        HttpClient.HttpResponse response = null;
        // first attempt has no delay, then the delay doubles on each retry
        int retry = -1;
        boolean gotError = false;
        String cause = "";
        int errorCode = 0;

        while (response == null || response.code != 200) {
            // retry is incremented before the compare. Starting from -1, passes 0..3 run and
            // the fifth check (3 >= 3) breaks with the last response kept.
            if (retry++ >= REQUEST_DEFAULT_RETRY_TIME) {
                break;
            }
            // Worked delays: retry 0 waits 0 ms, then 400·2^1 = 800, 1600 and 3200 ms. A fully
            // failing run therefore sleeps 5600 ms in total, plus the time each of the four
            // requests takes.
            int delay = retry == 0 ? 0 : 400 * (int) Math.pow(2, retry);
            Trace.info(TAG, "request rtc info delay: " + delay);
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the current wait short; the loop carries on with the
                    // next attempt.
                    e.printStackTrace();
                }
            }
            // The URL is rebuilt on each attempt, so curtime and any computed checksum are fresh
            // for every try.
            String urlString = request.buildRequestUrl(appContext);
            if (TextUtils.isEmpty(urlString)) {
                gotError = true;
                errorCode = -1;
                cause = "encode query failed";
                break;
            }
            // A null result counts as a failed attempt and is retried like a non-200 reply.
            response = HttpClient.get(urlString, 5 * 1000);
        }
        if (!gotError) {
            if (response == null) {
                gotError = true;
                errorCode = -2;
                cause = "http response is null";
            } else if (response.code != 200) {
                gotError = true;
                errorCode = response.code;
                cause = "http failed ->" + response.code;
            } else {
                ChannelConfigResponse parsed = null;
                try {
                    parsed = new ChannelConfigResponse(response.body);
                } catch (Exception e) {
                    // A parse exception leaves parsed null and keeps the exception's message in
                    // cause for the error log.
                    cause = e.getMessage();
                }
                if (parsed == null) {
                    gotError = true;
                    errorCode = -3;
                    cause = "parse config failed " + cause;
                } else if (parsed.getCode() != 200) {
                    gotError = true;
                    errorCode = parsed.getCode();
                    cause = "get config ->" + parsed.getCode() + " # " + parsed.getMessage();
                } else {
                    RtcConfig config = parsed.getConfig();
                    // channelId is stored before joining so that onJoinedChannel, which runs later
                    // on another thread, can report it.
                    channelId = config.channel;
                    // The request's uid and fixed user-type and encryption values overwrite
                    // whatever the response carried.
                    config.userId = request.uid;
                    config.userType = 3;
                    config.peerUserType = 3;
                    config.encrypt_type = 0;
                    serverAudioRecord = serverAudioRecord && parsed.isServerRecordAllowed();
                    serverVideoRecord = serverVideoRecord && parsed.isServerRecordAllowed();
                    serverRecordSpeaker = serverRecordSpeaker && parsed.isServerRecordAllowed();
                    // Server permission is applied before the flags are sent, so the engine only
                    // sees recording enabled when both the local flag and the response allow it.
                    RtcParameters rtcParameters = new RtcParameters();
                    rtcParameters.setObject("key_server_audio_record", serverAudioRecord);
                    rtcParameters.setObject("key_server_video_record", serverVideoRecord);
                    rtcParameters.setObject("key_server_record_speaker", serverRecordSpeaker);
                    if (!p2pEnabled && NetUtils.isP2pConfigurable(appContext)) {
                        // This only ever sets p2p to false. When p2p is enabled, or not
                        // configurable, the value from the response is kept.
                        config.p2p = p2pEnabled;
                    }
                    if (networkProxy != null) {
                        RtcNetworkProxy engineProxy = new RtcNetworkProxy();
                        engineProxy.scheme = networkProxy.scheme;
                        engineProxy.userName = networkProxy.userName;
                        engineProxy.userPassword = networkProxy.userPassword;
                        engineProxy.host = networkProxy.host;
                        engineProxy.port = networkProxy.port;
                        config.networkProxy = engineProxy;
                    }
                    // Read once into a local because dispose may run on another thread while this
                    // one works.
                    IRtcEngine rtcEngine = engine;
                    if (rtcEngine != null) {
                        rtcEngine.setParameters(rtcParameters);
                    }
                    // On success the state stays 2 until the main-looper task runs;
                    // joinEngineChannel then decides whether the join still applies.
                    joinEngineChannel(config);
                }
            }
        }
        if (gotError) {
            Trace.error(TAG, "joint channel error {" + cause + "}");
            // The request is over, so a later joinChannel may try again.
            callState.compareAndSet(2, 1);
            // Posting puts onError on the main looper, like the rest of the join results.
            // errorCode is copied to a final local so the Runnable can capture it.
            if (mainHandler != null) {
                final int error = errorCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(NRtcConstants.ErrorEvent.EVENT_RESERVE, error);
                    }
                });
            }
        }
    }

    private void joinEngineChannel(RtcConfig config) {
        // The check for state 2 means that a leaveChannel or dispose between the HTTP reply and
        // this task skips the join and reports -10 instead. The state becomes 3 once
        // engine.joinChannel has been called, whatever it returned, so a failed engine join still
        // needs leaveChannel to get back to 1. If the check fails with the state still at 2,
        // joinChannel keeps returning -500 until leaveChannel resets it.
        ThreadUtils.runOnHandler(mainHandler, new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                if (engine != null && callState.get() == 2) {
                    ok = engine.joinChannel(config, joinStartTime) == 0;
                    callState.set(3);
                }
                if (!ok) {
                    Trace.error(TAG, "joint channel return false ");
                    notifyError(NRtcConstants.ErrorEvent.EVENT_LOCAL, -10);
                }
            }
        });
    }

    /**
     * Immutable snapshot of one join attempt. It rebuilds the GET query for the config server each
     * time buildRequestUrl is called, so each retry gets a new timestamp.
     */
    private static class ChannelInfoRequest {
        private final long uid;
        private final String channelName;
        private final String token;
        private final String appKey;
        private final boolean multiSessionMode;
        private final boolean liveMode;

        ChannelInfoRequest(String token, String channelName, long uid, String appKey, boolean multiSessionMode, boolean liveMode) {
            this.uid = uid;
            this.channelName = channelName;
            this.token = token;
            this.appKey = appKey;
            this.multiSessionMode = multiSessionMode;
            this.liveMode = liveMode;
        }

        private String getCheckSum(String appKey, long uid, long curtime) {
            // Example: app key k, uid 42 and curtime 1000 give the input k.42.1000 to
            // ChecksumUtils.compute.
            String nonce = appKey + '.' + uid + '.' + curtime;
            return ChecksumUtils.compute(nonce);
        }

        private String makeQueryStr(String appKey, long uid, String checkSum, Map<String, String> req) throws Exception {
            // A non-empty token is sent as the checksum itself. Only without a token is a checksum
            // computed from app key, uid and the current time in seconds. Keys are appended as
            // they are and values are encoded; the three fixed fields come first, then the map
            // entries in HashMap order.
            long curtime = System.currentTimeMillis() / 1000;
            if (StringUtils.isEmpty(checkSum)) {
                checkSum = getCheckSum(appKey, uid, curtime);
            }
            StringBuilder result = new StringBuilder();
            result.append("appkey").append('=').append(UrlEncoder.encode(appKey, "UTF-8")).append("&");
            result.append("checksum").append('=').append(UrlEncoder.encode(checkSum, "UTF-8")).append("&");
            result.append("curtime").append('=').append(curtime);
            for (Map.Entry<String, String> entry : req.entrySet()) {
                result.append('&').append(entry.getKey()).append('=').append(UrlEncoder.encode(entry.getValue(), "UTF-8"));
            }
            // Only the first and last two characters of the checksum are logged.
            Trace.info(TAG, "curtime->" + curtime + ", sum->" + checkSum.substring(0, 2) + "***"
                    + checkSum.substring(checkSum.length() - 2, checkSum.length()));
            return result.toString();
        }

        /**
         * Collects the join fields. secureType is 1 with a token and 2 without, mode is 2 in
         * multi-session mode and 1 otherwise, and live is 1 only when multi-session and live mode
         * are both on; for example, live mode alone sends mode 1 and live 0.
         */
        private Map<String, String> createReq(Context context) {
            Map<String, String> req = new HashMap<>();
            req.put("uid", uid + "");
            req.put("channelName", channelName);
            req.put("osType", "2");
            req.put("secureType", (StringUtils.isEmpty(token) ? 2 : 1) + "");
            req.put("version", NRtc.version().versionName + "." + NRtc.version().versionCode);
            // 设置网络类型
            int netType = NetworkType.getNetworkType(context);
            // Maps the connection type to the code sent to the server; for example,
            // CONNECTION_WIFI sends 4 and CONNECTION_2G sends 1. A type not listed here sends no
            // netType at all.
            switch (netType) {
                case NRtcConstants.ConnectionType.CONNECTION_UNKNOWN:
                    req.put("netType", "0");
                    break;
                case NRtcConstants.ConnectionType.CONNECTION_ETHERNET:
                    req.put("netType", "5");
                    break;
                case NRtcConstants.ConnectionType.CONNECTION_WIFI:
                    req.put("netType", "4");
                    break;
                case NRtcConstants.ConnectionType.CONNECTION_4G:
                    req.put("netType", "3");
                    break;
                case NRtcConstants.ConnectionType.CONNECTION_3G:
                    req.put("netType", "2");
                    break;
                case NRtcConstants.ConnectionType.CONNECTION_2G:
                    req.put("netType", "1");
                    break;
            }
            if (multiSessionMode) {
                req.put("mode", "2");
            } else {
                req.put("mode", "1");
            }
            if (multiSessionMode && liveMode) {
                req.put("live", "1");
            } else {
                req.put("live", "0");
            }
            req.put("webrtc", String.valueOf(1));
            req.put("deviceid", DeviceUtils.getDeviceId(context));
            req.put("pkgName", context.getPackageName());
            StringBuilder logStatement = new StringBuilder("{ ");
            // Outside debug mode the app key is logged as its first and last three characters
            // only.
            boolean showAll = NetUtils.isDebugMode(context);
            logStatement.append("appkey").append(':')
                    .append(showAll ? appKey : appKey.substring(0, 3) + "***" + appKey.substring(appKey.length() - 3)).append(" ");
            for (Map.Entry<String, String> entry : req.entrySet()) {
                logStatement.append(entry.getKey()).append(':').append(entry.getValue()).append(" ");
            }
            logStatement.append("}");
            Trace.info(TAG, logStatement.toString());
            return req;
        }

        /**
         * Returns null when encoding fails or yields an empty string; fetchChannelConfig treats
         * that as error -1. Each query value is encoded as it is appended.
         */
        String buildRequestUrl(Context context) {
            // createReq runs outside the try, so only failures while building the query string
            // become a null URL.
            Map<String, String> req = createReq(context);
            String encodedQuery = null;
            try {
                encodedQuery = makeQueryStr(appKey, uid, token, req);
            } catch (Exception e) {
                Trace.error(TAG, e.getMessage());
            }
            if (StringUtils.isEmpty(encodedQuery)) {
                return null;
            } else {
                // The static channelInfoServer is read at URL build time, so a change made during
                // the retries applies from the next attempt on.
                return channelInfoServer + "?" + encodedQuery;
            }
        }
    }

    private String resolveLogDir(String filePath) {
        // A given path is created as a directory and its absolute path used. If that throws, or no
        // path was given, the app's external log files directory is used, unless
        // WRITE_EXTERNAL_STORAGE is denied or that directory is unavailable; then the private app
        // directory named log is used.
        String logDir = null;
        try {
            if (StringUtils.isNotEmpty(filePath)) {
                File file = new File(filePath);
                FileUtils.ensureDirectory(file);
                logDir = file.getAbsolutePath();
            }
        } catch (Exception e) {
            logDir = null;
        }
        if (StringUtils.isEmpty(logDir)) {
            File externalFileDir = appContext.getExternalFilesDir("log");
            if (externalFileDir != null && appContext.getPackageManager().checkPermission(
                    "android.permission.WRITE_EXTERNAL_STORAGE", appContext.getPackageName())
                    == PackageManager.PERMISSION_DENIED) {
                externalFileDir = null;
            }
            if (externalFileDir == null) {
                externalFileDir = appContext.getDir("log", Context.MODE_PRIVATE);
            }
            logDir = externalFileDir.getAbsolutePath();
        }
        return logDir;
    }

    @Override
    public void onDeviceEvent(int type, String info) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onDeviceEvent(type, info);
        }
    }

    @Override
    public void onAudioEffectPreload(final int effectId, final int error) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onAudioEffectPreload(effectId, error);
        }
    }

    @Override
    public void onAudioEffectPlayEvent(final int effectId, final int evt) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onAudioEffectPlayEvent(effectId, evt);
        }
    }

    @Override
    public void onFirstVideoFrameAvailable(long uid) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onFirstVideoFrameAvailable(uid);
        }
    }

    @Override
    public void onFirstVideoFrameRendered(long uid) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onFirstVideoFrameRendered(uid);
        }
    }

    @Override
    public void onVideoFrameResolutionChanged(long uid, final int width, final int height, final int rotate) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onVideoFrameResolutionChanged(uid, width, height, rotate);
        }
    }

    @Override
    public void onVideoFpsReported(final long uid, final int fps) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onVideoFpsReported(uid, fps);
        }
    }

    @Override
    public void onUserEnableVideo(final long uid, final boolean enable) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUserEnableVideo(uid, enable);
        }
    }

    @Override
    public void onProtocolIncompatible(int reason) {
        // Reason 0 maps to LOCAL_ERROR_VERSION_LOCAL_LOW and every other reason to
        // LOCAL_ERROR_VERSION_REMOTE_LOW. Both are reported as EVENT_LOCAL errors.
        int errorCode;
        switch (reason) {
            case 0:
                errorCode = NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_LOCAL_LOW;
                break;
            default:
                errorCode = NRtcConstants.ErrorCode.LOCAL_ERROR_VERSION_REMOTE_LOW;
        }
        notifyError(NRtcConstants.ErrorEvent.EVENT_LOCAL, errorCode);
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        // true is the result whenever no callback is registered, for example after dispose.
        boolean result = true;
        NRtcCallback callback = this.callback;
        if (callback != null) {
            result = callback.onAudioFrameFilter(frame);
        }
        return result;
    }

    @Override
    public void onSubscribeAudioResult(final int result) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onSubscribeAudioResult(result);
        }
    }

    @Override
    public void onUnsubscribeAudioResult(final int result) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUnsubscribeAudioResult(result);
        }
    }

    @Override
    public void onAudioMixingEvent(final int evt) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            // Mixing events reach the caller as device events with a short text; any evt other
            // than error or finished gets an empty message.
            callback.onDeviceEvent(evt, getMixingEventMessage(evt));
        }
    }

    private static String getMixingEventMessage(int evt) {
        String message;
        switch (evt) {
            case NRtcConstants.DeviceEvent.AUDIO_MIXING_ERROR:
                message = "audio mixing error";
                break;
            case NRtcConstants.DeviceEvent.AUDIO_MIXING_FINISHED:
                message = "audio mixing finished";
                break;
            default:
                message = "";
        }
        return message;
    }

    @Override
    public void onAudioMixingProgressUpdated(final long total, final long played) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onAudioMixingProgressUpdated(total, played);
        }
    }

    @Override
    public void onVideoCapturerStarted(final boolean success) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onVideoCapturerStarted(success);
        }
    }

    @Override
    public void onVideoCapturerStopped() {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onVideoCapturerStopped();
        }
    }

    @Override
    public boolean onVideoFrameFilter(VideoFrame frame, boolean maybeDualStream) {
        // Same default as the audio filter: true when no callback is registered.
        boolean result = true;
        NRtcCallback callback = this.callback;
        if (callback != null) {
            result = callback.onVideoFrameFilter(frame, maybeDualStream);
        }
        return result;
    }

    @Override
    public void onLiveEvent(int event) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onLiveEvent(event);
        }
    }

    private NRtcCallbackEx getExtendedCallback() {
        // Snapshot, recording and storage events exist only on NRtcCallbackEx. For a plain
        // NRtcCallback this returns null, and those events are logged and dropped;
        // onAVRecordingCompletion drops them without a log line.
        if (callback != null && callback instanceof NRtcCallbackEx)
            return (NRtcCallbackEx) callback;
        else
            return null;
    }

    @Override
    public void onTakeSnapshotResult(long uid, final boolean success, final String filename) {
        NRtcCallbackEx callback = getExtendedCallback();
        if (callback != null) {
            callback.onTakeSnapshotResult(uid, success, filename);
        } else {
            Trace.error(TAG, "onTakeSnapshotResult: Unable to find a callback");
        }
    }

    @Override
    public void onAVRecordingCompletion(long uid, final String filename) {
        NRtcCallbackEx callback = getExtendedCallback();
        if (callback != null) {
            callback.onAVRecordingCompletion(uid, filename);
        }
    }

    @Override
    public void onAudioRecordingCompletion(final String filename) {
        NRtcCallbackEx callback = getExtendedCallback();
        if (callback != null) {
            callback.onAudioRecordingCompletion(filename);
        } else {
            Trace.error(TAG, "onAudioRecordingCompletion: Unable to find a callback");
        }
    }

    @Override
    public void onConnectionTypeChanged(int evt) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onConnectionTypeChanged(evt);
        }
    }

    @Override
    public void onLowStorageSpaceWarning(long availableSpace) {
        NRtcCallbackEx callback = getExtendedCallback();
        if (callback != null) {
            callback.onLowStorageSpaceWarning(availableSpace);
        } else {
            Trace.error(TAG, "onLowStorageSpaceWarning: Unable to find a callback");
        }
    }

    @Override
    public void onCallEstablished() {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onCallEstablished();
        }
    }

    @Override
    public void onJoinedChannel(int error, final String info, String groupId, int rejoinTime) {
        // 200 is the success code; any other value becomes an EVENT_JOIN error carrying that code.
        // The channel id passed on is the one stored from the config response, not a value from
        // this event.
        if (error != 200) {
            notifyError(NRtcConstants.ErrorEvent.EVENT_JOIN, error);
        } else {
            final NRtcCallback callback = this.callback;
            if (callback != null) {
                callback.onJoinedChannel(channelId, groupId, info, rejoinTime);
            }
        }
    }

    @Override
    public void onUserLeave(long uid, RtcStats rtcStats, int reason) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            // Forwarded under the callback's name onUserLeft, with arguments unchanged.
            callback.onUserLeft(uid, rtcStats, reason);
        }
    }

    @Override
    public void onUserJoined(long uid) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUserJoined(uid);
        }
    }

    @Override
    public void onLeaveChannel(SessionStats rtcStats) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            // Forwarded as onLeftChannel. callState was already reset by leaveChannel, so nothing
            // changes state here.
            callback.onLeftChannel(rtcStats);
        }
    }

    @Override
    public void onNetworkQuality(final long uid, final int quality, NetStats stats) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onNetworkQuality(uid, quality, stats);
        }
    }

    @Override
    public void onUserMuteAudio(final long uid, final boolean mute) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUserMuteAudio(uid, mute);
        }
    }

    @Override
    public void onUserMuteVideo(long uid, boolean mute) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUserMuteVideo(uid, mute);
        }
    }

    @Override
    public void onDisconnectServer(int evt) {
        // evt 2 reports the channel as closed and 3 as kicked; any other value gives the generic
        // disconnected code. All of them are reported as EVENT_LOCAL errors.
        int error = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_DISCONNECTED;
        switch (evt) {
            case 2:
                error = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_CLOSED;
                break;
            case 3:
                error = NRtcConstants.ErrorCode.LOCAL_ERROR_CHANNEL_KICKED;
                break;
        }
        notifyError(NRtcConstants.ErrorEvent.EVENT_LOCAL, error);

    }

    @Override
    public void onReportSpeaker(int total, long[] names, int[] volume, int loudest) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            // The arrays are handed on as received, not copied, so the callback sees the engine's
            // own instances.
            callback.onReportSpeaker(total, names, volume, loudest);
        }
    }

    @Override
    public void onAudioDeviceChanged(int device, Set<Integer> availableDevices, boolean deviceChanged) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            // availableDevices is passed through as the same Set instance.
            callback.onAudioDeviceChanged(device, availableDevices, deviceChanged);
        }
    }

    @Override
    public void onPublishVideoResult(int error) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onPublishVideoResult(error);
        }
    }

    @Override
    public void onUnpublishVideoResult(int error) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUnpublishVideoResult(error);
        }
    }

    @Override
    public void onSubscribeVideoResult(long account, final int error) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onSubscribeVideoResult(account, error);
        }
    }

    @Override
    public void onUnsubscribeVideoResult(long account, final int error) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onUnsubscribeVideoResult(account, error);
        }
    }

    @Override
    public void onRemotePublishVideo(final long user_id) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onRemotePublishVideo(user_id);
        }
    }

    @Override
    public void onRemoteUnpublishVideo(long user_id) {
        NRtcCallback callback = this.callback;
        if (callback != null) {
            callback.onRemoteUnpublishVideo(user_id);
        }
    }
}
