/*
 * Implements the call engine. Construction starts a dedicated "nrtc_engine" handler thread,
 * initialises the transport, voice engine, effect loader, receiver manager and statistics monitor,
 * and builds the recorder on that thread. Public API calls mostly forward to these parts and keep
 * flags and uid sets, such as joined, connected and the mute sets. The audio and video frame
 * callbacks read these from their own threads. Transport callbacks that change shared state are
 * posted to engineHandler first and then to the main thread through post, which drops events once
 * dispose has cleared the handler. A call goes joinChannel, then onLogin, which on code 200 sets
 * joined and starts sending. Teardown goes leaveChannel, then onLogoutFinished, then dispose.
 */
package com.netease.nrtc.engine.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.callback.AudioListener;
import com.netease.nrtc.base.http.HttpClient;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.internal.ClientSocks5Info;
import com.netease.nrtc.internal.ConnectInfo;
import com.netease.nrtc.internal.LoginResInfo;
import com.netease.nrtc.internal.NEMediaEngine;
import com.netease.nrtc.internal.NEMediaEngineConfig;
import com.netease.nrtc.internal.NEMediaEngineSink;
import com.netease.nrtc.internal.PeopleJoinInfo;
import com.netease.nrtc.internal.PublishVideoProfile;
import com.netease.nrtc.monitor.StatisticsMonitor;
import com.netease.nrtc.monitor.statistics.MediaStatsCollector;
import com.netease.nrtc.monitor.statistics.MemoryStatsCollector;
import com.netease.nrtc.rec.LocalRecorder;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.reporter.device.DeviceInfoReporter;
import com.netease.nrtc.reporter.event.BoolEventItem;
import com.netease.nrtc.reporter.event.EventNames;
import com.netease.nrtc.reporter.event.FunctionEventReporter;
import com.netease.nrtc.reporter.login.LoginInfo;
import com.netease.nrtc.reporter.login.LoginReporter;
import com.netease.nrtc.reporter.netdetect.NetDetectTimeoutReporter;
import com.netease.nrtc.sdk.NRtcConstants.AudioDevice;
import com.netease.nrtc.sdk.NRtcConstants.ChannelProfile;
import com.netease.nrtc.sdk.NRtcConstants.ErrorCode;
import com.netease.nrtc.sdk.NRtcConstants.OSCategory;
import com.netease.nrtc.sdk.NRtcConstants.RoomServerCode;
import com.netease.nrtc.sdk.NRtcConstants.UserRole;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.stats.AVSyncStat;
import com.netease.nrtc.stats.AudioRxInfo;
import com.netease.nrtc.stats.NetStatInfo;
import com.netease.nrtc.task.TaskManager;
import com.netease.nrtc.util.network.NetworkType;
import com.netease.nrtc.video.FrameEncodedCallback;
import com.netease.nrtc.video.ReceiverManager;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.VideoSnapshooter;
import com.netease.nrtc.video.gl.EglBase14;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.nrtc.video.model.ReceiverConfig;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RenderCommon;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.nrtc.video.stats.VideoRxInfo;
import com.netease.nrtc.voice.AudioEffectListener;
import com.netease.nrtc.voice.AudioMixing;
import com.netease.nrtc.voice.VoiceEngineImpl;
import com.netease.nrtc.voice.config.VoiceConfig;
import com.netease.nrtc.voice.device.AudioDeviceUtils;
import com.netease.nrtc.voice.device.AudioRecorder;
import com.netease.nrtc.voice.effect.AudioEffectLoader;
import com.netease.nrtc.voice.frame.WrappedNativeAudioFrame;

import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The engine behind IRtcEngine.create: drives the transport (NEMediaEngine), voice, video, receivers,
 * statistics and recorder, and hands their events to the IRtcEventHandler on the main thread. Transport
 * callbacks may arrive inside a native call, so they are first moved to the engine's own thread.
 */
public class RtcEngineImpl extends IRtcEngine implements NEMediaEngineSink, AudioFrameHandler, AudioEffectListener,
        StatisticsMonitor.DataSource, LocalRecorder.RecordController, LocalRecorder.RecordCallback,
        VideoSnapshooter.SnapshotCallback, IVideoCapturer.VideoCapturerObserver, FrameEncodedCallback {
    private static final String TAG = "RtcEngine";

    static {
        // Runs once when the class loads, before any NEMediaEngine or VideoNative native call can
        // be made.
        NativeLibLoader.loadLibrary("nrtc_engine");
    }

    private final Context context;
    private final String appKey;
    private final int logLevel;
    private final String logDir;
    private final RtcServerAddresses addresses;
    private final String reportUrl;
    /**
     * Every IRtcEventHandler callback is delivered through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread that serialises transport callbacks, key-frame requests, and the recorder's
     * creation and disposal.
     */
    private final Handler engineHandler;
    /**
     * Becomes null only in dispose. That null value marks the engine as disposed for dispose
     * itself, for post and for the frame filters.
     */
    private volatile IRtcEventHandler handler;

    private final NEMediaEngine mediaEngine;
    private final VoiceEngineImpl voiceEngine;
    private final AudioEffectLoader effectLoader;
    private final ReceiverManager receiverManager;
    private final StatisticsMonitor statisticsMonitor;
    private RecEngine recorder;
    private VideoNative videoNative;
    private boolean videoEnabled;

    private final RtcParameters parameters = new RtcParameters();
    private RtcConfig rtcConfig;
    private NEMediaEngineConfig mediaConfig;
    /**
     * Set by a login with code 200 and cleared by leaveChannel and onLogoutFinished. The audio,
     * video and recording paths send nothing while it is false.
     */
    private volatile boolean joined;
    /**
     * Set by the first onConnected of a join and reset by joinChannel, so onCallEstablished fires
     * once per join.
     */
    private volatile boolean connected;
    private long startElapsedMs;
    /**
     * Uids currently in the channel, kept by onPeopleJoined and onPeopleLeft. Iteration must hold
     * the set's lock, as fillActiveUids does.
     */
    private final Set<Long> users = Collections.synchronizedSet(new HashSet<>());
    private final Set<Long> subscribedVideo = Collections.synchronizedSet(new HashSet<>());
    /**
     * Uids whose first received video frame has already been reported. Leaving removes the uid, so
     * the report fires again if it rejoins.
     */
    private final Set<Long> firstFrames = Collections.synchronizedSet(new HashSet<>());
    /**
     * Per-uid remote audio mutes checked by onGetAudioFrame. The all-users mute is kept separately
     * in allRemoteAudioMuted.
     */
    private final Set<Long> mutedAudio = Collections.synchronizedSet(new HashSet<>());
    private final Set<Long> mutedVideo = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean allRemoteAudioMuted;
    private volatile boolean localAudioMuted;
    private volatile boolean localVideoMuted;
    private volatile int role;
    private volatile int channelProfile;
    private volatile boolean externalMixing;
    private volatile boolean autoPublishVideo = true;
    private volatile boolean autoSubscribeVideo = true;
    private volatile boolean autoSubscribeAudio = true;
    /**
     * The last statistics from the monitor, handed to onLeaveChannel when logout completes.
     */
    private volatile SessionStats lastSessionStats;
    private AudioListener audioListener;
    /**
     * Recorder handles: of the audio recording (0 when none) and of each uid's audio-video recording.
     */
    private volatile long audioRecording;
    /**
     * Maps each uid to its recorder handle. It holds only handles that setUserRecording succeeded
     * with, and the audio and video writers read it from frame threads.
     */
    private final Map<Long, Long> avRecordings = new ConcurrentHashMap<>();

    private IVideoCapturer capturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private NativeVideoRenderer localRenderer;
    /**
     * Defaults until the first captured frame, which overwrites the size. publishVideo and the
     * local recording use these values.
     */
    private int captureWidth = 640;
    private int captureHeight = 480;
    private int captureFps = 15;
    /**
     * The current audio route. It changes only to a device that selectAudioDevice found available.
     */
    private volatile int audioDevice;
    private volatile int netType;

    /**
     * A change of network goes to the transport and the handler.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int type = NetworkType.getNetworkType(context);
            // Acts only on a real change of type. The initial type is read in the constructor, so
            // a broadcast reporting the same type is ignored.
            if (type != netType) {
                netType = type;
                mediaEngine.setNetType(type);
                post(() -> handler.onConnectionTypeChanged(type));
            }
        }
    };

    public RtcEngineImpl(Context context, String appKey, IRtcEventHandler handler, boolean enableVideo, int logLevel,
                         String logDir, RtcServerAddresses addresses) throws Exception {
        if (context == null || handler == null) {
            throw new IllegalArgumentException("context or handler is null");
        }
        // Prefers the application context, so the engine holds no Activity for its lifetime.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
        this.handler = handler;
        this.logLevel = logLevel;
        this.logDir = logDir;
        this.addresses = addresses;
        CallStatsKeys.appContext = this.context;
        CallStatsKeys.appKey = appKey;
        // Function-server URL used for every report this engine sends. It is null when no
        // addresses were given.
        this.reportUrl = addresses != null ? addresses.functionServer : null;
        Trace.nativeSetTraceFile(logDir, true);
        HandlerThread thread = new HandlerThread("nrtc_engine");
        thread.start();
        engineHandler = new Handler(thread.getLooper());
        mediaEngine = new NEMediaEngine(this);
        // On failure the new thread is stopped before throwing, since no engine object is returned
        // to dispose it.
        if (!mediaEngine.init()) {
            thread.quit();
            throw new Exception("media engine init failed");
        }
        voiceEngine = new VoiceEngineImpl(this.context, this, this, logDir);
        voiceEngine.startEngine();
        // The handler is attached for the engine's life: captured audio passes its frame filter.
        voiceEngine.setFrameFilterEnabled(true);
        effectLoader = AudioEffectLoader.create(this);
        voiceEngine.setEffectLoader(effectLoader);
        ReceiverConfig receiverConfig = new ReceiverConfig();
        // Receivers' key-frame requests reach the transport on the engine thread, not on the
        // thread that asked.
        receiverConfig.keyFrameRequester = uid -> engineHandler.post(() -> mediaEngine.requestKeyFrame(uid));
        receiverManager = new ReceiverManager(this.context, receiverConfig);
        statisticsMonitor = new StatisticsMonitor(IRtcEngine.versionName() + "." + IRtcEngine.versionCode(),
                addresses != null ? addresses.statisticsServer : null, this);
        statisticsMonitor.addExtraCollector();
        // The recorder takes the looper of the thread that builds it.
        File recordDir = this.context.getExternalFilesDir("record");
        String recordPath = (recordDir != null ? recordDir : this.context.getDir("record", Context.MODE_PRIVATE)).getAbsolutePath();
        // The constructor waits up to 2000 ms for the recorder. If the wait runs out, recorder may
        // still be null, and every recording method checks for that.
        CountDownLatch latch = new CountDownLatch(1);
        engineHandler.post(() -> {
            recorder = new RecEngine();
            recorder.init(this, this, recordPath);
            latch.countDown();
        });
        ThreadUtils.awaitUninterruptibly(latch, 2000);
        if (enableVideo) {
            enableVideo();
        }
        // Read before registering, so the broadcast delivered on registration is reported only if
        // the type has actually changed.
        netType = NetworkType.getNetworkType(this.context);
        this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        DeviceInfoReporter.sendDeviceInfo(reportUrl);
    }

    /**
     * The null check runs on the main thread when the event is delivered, so events queued before
     * dispose are dropped if dispose has run by then.
     */
    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (handler != null) {
                r.run();
            }
        });
    }

    // ---------------------------------------------------------------- channel

    @Override
    public int joinChannel(RtcConfig config, long startElapsedMs) {
        // Returns 0 when the transport accepts the login request and -1 otherwise. The join
        // outcome arrives later through onLogin.
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        this.rtcConfig = config;
        this.startElapsedMs = startElapsedMs;
        NEMediaEngineConfig cfg = new NEMediaEngineConfig();
        cfg.setChannelId(config.channel);
        cfg.setClientId(config.userId);
        cfg.setClientType(config.userType);
        cfg.setEncryptType(config.encrypt_type);
        // The transport gets empty strings, never null, for an absent token, turn or proxy.
        cfg.setEncryptToken(config.encryptToken != null ? new String(config.encryptToken) : "");
        cfg.setPunching(config.p2p);
        cfg.setTurnIp(config.turn != null ? config.turn : "");
        cfg.setProxyIp(config.proxy != null ? config.proxy : "");
        RtcNetworkProxy proxy = config.networkProxy;
        cfg.setUseSocks5Proxy(proxy != null);
        if (proxy != null) {
            cfg.setSocks5Info(new ClientSocks5Info(proxy.scheme, proxy.host, proxy.port, proxy.userName, proxy.userPassword));
        }
        cfg.setMeetingMode(parameters.getBoolean("key_session_multi_mode"));
        // The user joins as audience if either the role parameter or the last setRole says
        // audience.
        cfg.setAudience(parameters.getInteger("key_session_multi_mode_user_role") == UserRole.AUDIENCE
                || role == UserRole.AUDIENCE);
        cfg.setSupportAudioRecord(parameters.getBoolean("key_server_audio_record"));
        cfg.setSupportVideoRecord(parameters.getBoolean("key_server_video_record"));
        cfg.setHostSpeaker(parameters.getBoolean("key_server_record_speaker"));
        cfg.setRecordType(parameters.getInteger("key_server_record_mode"));
        cfg.setSupportBypassRtmp(parameters.getBoolean("key_session_live_mode"));
        cfg.setNetType(netType);
        cfg.setOsType(OSCategory.DEFAULT);
        cfg.setLogLevel(logLevel);
        cfg.setLogPath(logDir);
        cfg.setVoipMode(videoEnabled);
        // True only for the high-quality music profile.
        cfg.setAudioSampleRate(channelProfile == ChannelProfile.CHANNEL_PROFILE_HIGH_QUALITY_MUSIC);
        // Kept for the connect-timeout report in handleLogin.
        mediaConfig = cfg;
        CallStatsKeys.uid = config.userId;
        // Clears what a previous session left behind, so a rejoin starts with no users and reports
        // onCallEstablished again.
        users.clear();
        connected = false;
        return mediaEngine.login(cfg) ? 0 : -1;
    }

    @Override
    public int leaveChannel() {
        // The statistics reports are sent first, while the session is still logged in, and logout
        // is the last step.
        if (rtcConfig != null) {
            mediaEngine.reportNetStats(rtcConfig.channel, rtcConfig.userId, reportUrl);
        }
        voiceEngine.reportStats(reportUrl);
        voiceEngine.stopSession();
        receiverManager.releaseAll();
        statisticsMonitor.stop();
        // Cleared at once so the frame callbacks stop sending. onLogoutFinished later clears it
        // again and reports onLeaveChannel.
        joined = false;
        mediaEngine.logout(0, 0, 0);
        return 0;
    }

    @Override
    public int dispose() {
        // A second dispose returns at once, because the first one set handler to null.
        if (handler == null) {
            return 0;
        }
        context.unregisterReceiver(networkReceiver);
        if (joined) {
            leaveChannel();
        }
        // Lets the logout answer clear the login state first, so the transport is destroyed at once.
        CountDownLatch drained = new CountDownLatch(1);
        engineHandler.post(drained::countDown);
        ThreadUtils.awaitUninterruptibly(drained, 1000);
        mediaEngine.dispose();
        stopVideoPreview();
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
        }
        if (videoNative != null) {
            videoNative.dispose();
            videoNative = null;
        }
        voiceEngine.dispose();
        effectLoader.release();
        // Copied to a local and disposed on the engine thread, the same thread that created it.
        RecEngine rec = recorder;
        engineHandler.post(() -> {
            if (rec != null) {
                rec.dispose();
            }
            // The pending logout answer (if any) is handled before the thread ends.
            engineHandler.getLooper().quitSafely();
        });
        // Cleared last. From here on post drops every event, and the frame filters let frames
        // through.
        handler = null;
        return 0;
    }

    @Override
    public void setParameters(RtcParameters params) {
        if (params == null) {
            return;
        }
        // Merges the new values into the stored ones. The role key also takes effect right away
        // through setRole.
        parameters.putAll(params);
        if (params.containsKey("key_session_multi_mode_user_role")) {
            setRole(params.getInteger("key_session_multi_mode_user_role"));
        }
        // A feature marker (feature name, value) goes to the function server as a used-feature event.
        Object feature = params.getObject("key_sdk_feature_statistics");
        // Anything other than a Pair, or a name that EventNames.idOf maps to 0, sends no event.
        int event = feature instanceof Pair ? EventNames.idOf(String.valueOf(((Pair<?, ?>) feature).first)) : 0;
        if (event != 0) {
            FunctionEventReporter.send(new BoolEventItem(event, true), reportUrl);
        }
    }

    @Override
    public RtcParameters getParameters(RtcParameters request) {
        RtcParameters out = new RtcParameters();
        // A null request returns a copy of every stored parameter. Otherwise only requested keys
        // that are present are copied, so unknown keys are simply absent.
        if (request == null) {
            out.putAll(parameters);
        } else {
            for (String key : request.keys()) {
                if (parameters.containsKey(key)) {
                    out.setObject(key, parameters.getObject(key));
                }
            }
        }
        return out;
    }

    @Override
    public int setChannelProfile(int profile) {
        channelProfile = profile;
        mediaEngine.setAudioQualityMode(profile);
        // The transport is updated in every case. The result is 0 only when the voice engine
        // accepts the profile.
        return voiceEngine.setProfile(profile) == 0 ? 0 : -1;
    }

    @Override
    public int setRole(int role) {
        this.role = role;
        mediaEngine.setAudience(role == UserRole.AUDIENCE);
        return 0;
    }

    @Override
    public int getRole() {
        return role;
    }

    @Override
    public int setAutoPublish(boolean autoPublish, boolean autoSubscribe) {
        autoPublishVideo = autoPublish;
        autoSubscribeVideo = autoSubscribe;
        // A single flag controls automatic subscription to both video and audio.
        autoSubscribeAudio = autoSubscribe;
        return 0;
    }

    @Override
    public boolean isAutoPublishVideo() {
        return autoPublishVideo;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        return autoSubscribeVideo;
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        return autoSubscribeAudio;
    }

    @Override
    public int publishVideo() {
        // Publishes at the size of the most recent captured frame, or 640x480 at 15 fps before any
        // capture.
        return mediaEngine.publishVideo(new PublishVideoProfile(captureWidth, captureHeight, captureFps));
    }

    @Override
    public int unpublishVideo() {
        return mediaEngine.unpublishVideo();
    }

    @Override
    public int subscribeVideo(long uid) {
        int code = mediaEngine.subscribeVideo(uid);
        // Tracked, and receiving started, only when the transport accepts the subscription.
        if (code == 0) {
            subscribedVideo.add(uid);
            receiverManager.startReceiving(uid);
            // The sender's last key frame went before this subscription: decoding starts at the next one.
            mediaEngine.requestKeyFrame(uid);
        }
        return code;
    }

    @Override
    public int unsubscribeVideo(long uid) {
        // The local bookkeeping is cleared even when the transport reports an error.
        int code = mediaEngine.unsubscribeVideo(uid);
        subscribedVideo.remove(uid);
        receiverManager.stopReceiving(uid);
        return code;
    }

    @Override
    public int subscribeActiveAudio() {
        return mediaEngine.subscribeActiveAudio();
    }

    @Override
    public int unsubscribeActiveAudio() {
        return mediaEngine.unsubscribeActiveAudio();
    }

    /**
     * Only an anchor (not audience) of a live session may set the main area; the room server answers the rest.
     */
    @Override
    public void setAsMainArea(long uid, IRtcRoomServerHandler roomHandler) {
        // Early failures are answered on the calling thread. The server request runs on
        // TaskManager's handler, and its answer arrives there.
        if (!parameters.getBoolean("key_session_live_mode")) {
            roomHandler.onResult(RoomServerCode.ROOM_SERVER_NOT_LIVE_MODE, "not live mode");
            return;
        }
        if (role == UserRole.AUDIENCE) {
            roomHandler.onResult(RoomServerCode.ROOM_SERVER_NOT_ANCHOR, "not anchor");
            return;
        }
        RtcConfig config = rtcConfig;
        String url = addresses != null ? addresses.roomServer : null;
        if (config == null || url == null || url.isEmpty()) {
            roomHandler.onResult(RoomServerCode.ROOM_SERVER_REQUEST_INVALID, "no channel or room server");
            return;
        }
        TaskManager.getInstance().getHandler().post(() -> {
            int code = RoomServerCode.ROOM_SERVER_REQUEST_FAILED;
            String message = "request failed";
            try {
                JSONObject body = new JSONObject().put("cid", config.channel).put("uid", uid).put("appkey", appKey);
                HttpClient.HttpResponse response = HttpClient.post(url,
                        Collections.singletonMap("Content-Type", "application/json"), body.toString().getBytes("UTF-8"), 5000);
                // A null or non-200 response keeps REQUEST_FAILED. A 200 response takes "code" and
                // "msg" from the JSON body.
                if (response != null && response.code == 200) {
                    JSONObject answer = new JSONObject(response.body);
                    code = answer.getInt("code");
                    message = answer.optString("msg", "");
                }
            } catch (Exception e) {
                // Any exception, including a failed JSON parse of the answer, reports
                // REQUEST_FAILED with the exception's message.
                message = String.valueOf(e.getMessage());
            }
            roomHandler.onResult(code, message);
        });
    }

    // ---------------------------------------------------------------- audio

    @Override
    public int muteLocalAudioStream(boolean mute) {
        localAudioMuted = mute;
        // onSendAudioFrame stops sending based on the flag. The notice only tells peers, who parse
        // it in onNotify.
        mediaEngine.sendNotify("mute_audio:" + (mute ? 1 : 0));
        return 0;
    }

    @Override
    public boolean localAudioStreamMuted() {
        return localAudioMuted;
    }

    @Override
    public int muteRemoteAudioStream(long uid, boolean mute) {
        // uid -1 stands for all remote users. It mutes playback in the voice engine and also makes
        // onGetAudioFrame return null for everyone.
        if (uid == -1) {
            allRemoteAudioMuted = mute;
            voiceEngine.setPlaybackMute(mute);
        } else if (mute) {
            mutedAudio.add(uid);
        } else {
            mutedAudio.remove(uid);
        }
        return 0;
    }

    @Override
    public boolean remoteAudioStreamMuted(long uid) {
        return uid == -1 ? allRemoteAudioMuted : mutedAudio.contains(uid);
    }

    @Override
    public int setMicrophoneMute(boolean mute) {
        return voiceEngine.setMicrophoneMute(mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        // Reads the recorder-wide mute state rather than asking the voice engine.
        return AudioRecorder.isMicrophoneMuted();
    }

    @Override
    public int setSpeakerphoneOn(boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(on);
        return 0;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.isSpeakerphoneOn();
    }

    /**
     * Speaker phone (0) turns the speaker on, any other device off, a Bluetooth headset (3) takes the SCO link; a
     * device that is not offered leaves the route as it is. The handler hears the route and the devices offered.
     */
    @Override
    public void selectAudioDevice(int device) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Set<Integer> available = AudioDeviceUtils.getAvailableDevices(am);
        // For example, asking for a Bluetooth headset that is not available re-applies the current
        // route instead.
        int route = available.contains(device) ? device : audioDevice;
        setSpeakerphoneOn(route == AudioDevice.SPEAKER_PHONE);
        if (route == AudioDevice.BLUETOOTH_HEADSET) {
            am.startBluetoothSco();
        } else {
            am.stopBluetoothSco();
        }
        am.setBluetoothScoOn(route == AudioDevice.BLUETOOTH_HEADSET);
        // Takes the old route and then the new one, so it must run before audioDevice is updated.
        voiceEngine.switchInputDevice(audioDevice, route);
        audioDevice = route;
        // The true flag is passed on every selection, whether or not the requested device was
        // used.
        post(() -> handler.onAudioDeviceChanged(route, available, true));
    }

    @Override
    public int setExternalAudioSource(boolean enable) {
        return voiceEngine.setExternalAudioSource(enable) ? 0 : -1;
    }

    @Override
    public int pushExternalAudioData(byte[] data, int samples, int sampleRate, int channels, int bytesPerSample,
                                     boolean blocking) {
        // Byte length is samples × channels × bytes per sample. For example, 480 × 2 × 2 = 1920.
        return voiceEngine.pushCapturedFrame(data, 0, samples * channels * bytesPerSample, sampleRate, channels, false);
    }

    @Override
    public int setExternalAudioMixingStream(boolean enable, boolean playback, boolean replace) {
        externalMixing = enable;
        return 0;
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int samples, int sampleRate, int channels) {
        // Returns -1 until setExternalAudioMixingStream(true) has been called.
        if (!externalMixing) {
            return -1;
        }
        // Assumes 16-bit samples. For example, 480 samples in stereo give 480 × 2 × 2 = 1920
        // bytes.
        return voiceEngine.pushCapturedFrame(data, 0, samples * channels * 2, sampleRate, channels, true);
    }

    @Override
    public int startAudioMixing(String file, boolean loop, boolean replace, int cycles, float volume) {
        return voiceEngine.startMixing(file, loop, replace, cycles, volume);
    }

    @Override
    public int stopAudioMixing() {
        return voiceEngine.stopMixing();
    }

    @Override
    public int pauseAudioMixing() {
        return voiceEngine.pauseMixing();
    }

    @Override
    public int resumeAudioMixing() {
        return voiceEngine.resumeMixing();
    }

    @Override
    public int seekAudioMixing(long timeMs) {
        return voiceEngine.setMixingProgress(timeMs);
    }

    @Override
    public int setAudioMixingSendVolume(float volume) {
        return voiceEngine.setMixingSendVolume(volume);
    }

    @Override
    public int setAudioMixingPlaybackVolume(float volume) {
        return voiceEngine.setMixingPlaybackVolume(volume);
    }

    @Override
    public void preloadAudioEffect(int effectId, String file) {
        effectLoader.preloadEffect(effectId, file);
    }

    @Override
    public int playAudioEffect(int effectId, int loopCount, boolean sendToRemote, float volume) {
        return voiceEngine.startAudioEffect(effectId, loopCount) ? 0 : -1;
    }

    @Override
    public int stopPlayAudioEffect(int effectId) {
        return voiceEngine.stopAudioEffect(effectId) ? 0 : -1;
    }

    @Override
    public int startPlayCapturedAudio() {
        voiceEngine.enableEarback();
        return 0;
    }

    @Override
    public int stopPlayCapturedAudio() {
        voiceEngine.disableEarback();
        return 0;
    }

    @Override
    public int setPlayCapturedAudioVolume(float volume) {
        // VoiceEngineImpl.setCaptureGain answers -1 whatever the native side did.
        voiceEngine.setCaptureGain(volume);
        return 0;
    }

    @Override
    public int startAudioRecording() {
        // Returns -1 when the recorder was never built or when it refuses to start.
        return recorder != null && recorder.startAudioRecording() ? 0 : -1;
    }

    @Override
    public int startAudioRecording(int type) {
        if (recorder == null) {
            return -1;
        }
        // The type is set before starting, so it applies to this recording.
        recorder.setAudioType(type);
        return startAudioRecording();
    }

    @Override
    public int stopAudioRecording() {
        return recorder != null && recorder.stopAudioRecording() ? 0 : -1;
    }

    // ---------------------------------------------------------------- video

    @Override
    public int enableVideo() {
        // Calling it again while video is on changes nothing.
        if (videoEnabled) {
            return 0;
        }
        VideoNative vn = new VideoNative();
        // If creation fails, video stays disabled and the transport is not told.
        if (!vn.create(0)) {
            return -1;
        }
        vn.setEncodedFrameCallback(this);
        videoNative = vn;
        videoEnabled = true;
        // The transport leaves RTC mode while video is on, and disableVideo sets it back.
        mediaEngine.setRtcMode(false);
        receiverManager.setEnabled(true);
        mediaEngine.sendNotify("enable_video:1");
        return 0;
    }

    @Override
    public int disableVideo() {
        if (!videoEnabled) {
            return 0;
        }
        // Capture is stopped before the encoder is disposed and cleared.
        stopVideoPreview();
        videoEnabled = false;
        mediaEngine.setRtcMode(true);
        receiverManager.setEnabled(false);
        mediaEngine.sendNotify("enable_video:0");
        if (videoNative != null) {
            videoNative.dispose();
            videoNative = null;
        }
        return 0;
    }

    @Override
    public int startVideoPreview() {
        // Needs a capturer from setupVideoCapturer and video enabled, otherwise it returns -1.
        if (capturer == null || !videoEnabled) {
            return -1;
        }
        capturer.startCapture(captureWidth, captureHeight, captureFps);
        return 0;
    }

    @Override
    public int stopVideoPreview() {
        if (capturer == null) {
            return -1;
        }
        try {
            capturer.stopCapture();
        } catch (InterruptedException e) {
            // Restores the interrupt status that the catch swallowed.
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    @Override
    public int setupVideoCapturer(IVideoCapturer videoCapturer) {
        // A replaced capturer is stopped and disposed. Passing the same instance again only
        // initialises it again.
        if (capturer != null && capturer != videoCapturer) {
            stopVideoPreview();
            capturer.dispose();
        }
        capturer = videoCapturer;
        if (videoCapturer != null) {
            if (surfaceTextureHelper == null) {
                // The texture helper is created once on the engine thread and reused by later
                // capturers.
                surfaceTextureHelper = SurfaceTextureHelper.create(engineHandler);
            }
            videoCapturer.initialize(context, surfaceTextureHelper, this);
        }
        return 0;
    }

    @Override
    public int setupLocalVideoRenderer(IVideoRender render, int scalingType, boolean mirror) {
        if (videoNative == null) {
            return -1;
        }
        // The old renderer is released only after videoNative has the new handle, or 0, so the
        // encoder is never left with a released renderer.
        NativeVideoRenderer old = localRenderer;
        localRenderer = render != null ? new NativeVideoRenderer(render) : null;
        if (render != null) {
            // Events go under the local user id, or under 0 before joinChannel.
            prepareRender(render, rtcConfig != null ? rtcConfig.userId : 0, scalingType, mirror);
        }
        videoNative.setRender(localRenderer != null ? localRenderer.handle : 0);
        if (old != null) {
            old.release();
        }
        return 0;
    }

    @Override
    public int setupRemoteVideoRenderer(IVideoRender render, long uid, int scalingType, boolean mirror) {
        // Works only for a uid that already has a receiver, that is, one that has joined.
        if (receiverManager.getStats(uid) == null) {
            return -1;
        }
        if (render != null) {
            prepareRender(render, uid, scalingType, mirror);
        }
        return receiverManager.setRenderer(uid, render, false, 0) ? 0 : -1;
    }

    /**
     * The render's first frame, size and rate reach the handler under the uid it shows.
     */
    private void prepareRender(IVideoRender render, long uid, int scalingType, boolean mirror) {
        render.init(null, new RendererEvents() {
            public void onFirstFrameRendered() {
                post(() -> handler.onFirstVideoFrameRendered(uid));
            }

            public void onFrameResolutionChanged(int width, int height, int rotation) {
                post(() -> handler.onVideoFrameResolutionChanged(uid, width, height, rotation));
            }

            public void onFrameRateReported(int fps) {
                post(() -> handler.onVideoFpsReported(uid, fps));
            }
        });
        RenderCommon.ScalingType[] types = RenderCommon.ScalingType.values();
        // Clamped into the enum's range. For example, 99 picks the last type and -1 picks the
        // first.
        render.setScalingType(types[Math.max(0, Math.min(scalingType, types.length - 1))]);
        render.setMirror(mirror);
    }

    @Override
    public int muteLocalVideoStream(boolean mute) {
        localVideoMuted = mute;
        mediaEngine.sendNotify("mute_video:" + (mute ? 1 : 0));
        return 0;
    }

    @Override
    public boolean localVideoStreamMuted() {
        return localVideoMuted;
    }

    @Override
    public int muteRemoteVideoStream(long uid, boolean mute) {
        if (mute) {
            mutedVideo.add(uid);
            // Muting also stops the transport receiving that uid's video, and unmuting restarts
            // it.
            mediaEngine.stopVideoReceiving(uid);
        } else {
            mutedVideo.remove(uid);
            mediaEngine.startVideoReceiving(uid);
        }
        return 0;
    }

    @Override
    public boolean remoteVideoStreamMuted(long uid) {
        return mutedVideo.contains(uid);
    }

    @Override
    public int setVideoQualityStrategy(int strategy) {
        // The profile is read once, so both arguments derived from it agree.
        int profile = channelProfile;
        return mediaEngine.setQosParams(strategy, 0, netType, profile,
                profile == ChannelProfile.CHANNEL_PROFILE_HIGH_QUALITY_MUSIC, strategy, 0, 0, false, 0) ? 0 : -1;
    }

    @Override
    public int takeSnapshot(long uid) {
        // Another user's uid snapshots through that user's receiver. The own uid, or any uid
        // before a join, snapshots the local encoder.
        if (rtcConfig != null && uid != rtcConfig.userId) {
            return receiverManager.takeSnapshot(uid, new VideoSnapshooter(context, uid, this)) ? 0 : -1;
        }
        if (videoNative == null) {
            return -1;
        }
        videoNative.setSnapshooter(new VideoSnapshooter(context, uid, this));
        videoNative.takeSnapshot();
        return 0;
    }

    @Override
    public int startAVRecording(long uid) {
        return recorder != null && recorder.startAvRecording(uid) ? 0 : -1;
    }

    @Override
    public int stopAVRecording(long uid) {
        return recorder != null && recorder.stopAvRecording(uid) ? 0 : -1;
    }

    @Override
    public int updateSharedEGLContext(android.opengl.EGLContext eglContext) {
        // A null context clears the receivers' shared context.
        receiverManager.setEglContext(eglContext != null ? new EglBase14.Context(eglContext) : null);
        if (videoNative != null) {
            videoNative.setHwAcceleration(eglContext);
        }
        return 0;
    }

    @Override
    public int updateSharedEGLContext(javax.microedition.khronos.egl.EGLContext eglContext) {
        if (videoNative != null) {
            videoNative.setHwAcceleration(eglContext);
        }
        return 0;
    }

    // ---------------------------------------------------------------- NEMediaEngineSink (any thread)

    @Override
    public void onLogin(LoginResInfo info) {
        // May be called from inside a native call, so handling moves to the engine thread.
        engineHandler.post(() -> handleLogin(info));
    }

    private void handleLogin(LoginResInfo info) {
        // A missing info gives code 0, which is handled as a failed login.
        int code = info != null ? info.code : 0;
        // Measured from the caller's start time. For example, a start at 1000 ms and now at 1350
        // ms reports 350 ms.
        long elapsed = SystemClock.elapsedRealtime() - startElapsedMs;
        // Relies on joinChannel having set rtcConfig before login.
        RtcConfig config = rtcConfig;
        NEMediaEngineConfig cfg = mediaConfig;
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUid(String.valueOf(config.userId));
        loginInfo.setCid(String.valueOf(config.channel));
        loginInfo.setResultCode(code);
        loginInfo.setServerIp(info != null ? info.serverIp : null);
        loginInfo.setQosAlgorithm(info != null ? info.qosAlgorithm : 0);
        loginInfo.setMeetingMode(parameters.getBoolean("key_session_multi_mode"));
        loginInfo.setARecord(parameters.getBoolean("key_server_audio_record"));
        loginInfo.setVRecord(parameters.getBoolean("key_server_video_record"));
        loginInfo.setHostSpeaker(parameters.getBoolean("key_server_record_speaker"));
        loginInfo.setRecordType(parameters.getInteger("key_server_record_mode"));
        // The login report is sent for every result code.
        new LoginReporter(context, loginInfo).setServerUrl(reportUrl).report();
        // Only a successful login marks the engine joined, starts statistics and the audio sender,
        // and runs the automatic publish and subscribe.
        if (code == 200) {
            joined = true;
            statisticsMonitor.setLocalUid(config.userId);
            statisticsMonitor.start();
            voiceEngine.startSender(0, VoiceConfig.createCodec(VoiceConfig.getVoiceCodecIndex(true), 0, 32000,
                    true, channelProfile == ChannelProfile.CHANNEL_PROFILE_HIGH_QUALITY_MUSIC, true, false));
            // Automatic publishing and subscribing happen only in multi mode.
            if (parameters.getBoolean("key_session_multi_mode")) {
                if (autoPublishVideo && videoEnabled) {
                    publishVideo();
                }
                if (autoSubscribeAudio) {
                    subscribeActiveAudio();
                }
            }
        } else if (code == ErrorCode.JOIN_ERROR_CONNECT_SERVER_TIMEOUT) {
            new NetDetectTimeoutReporter(context, config, cfg, appKey).setServerUrl(reportUrl).report();
        }
        // The handler hears the result code in every case.
        post(() -> handler.onJoinedChannel(code, null, null, (int) elapsed));
    }

    @Override
    public void onReLogin(LoginResInfo info) {
        Trace.info(TAG, "relogin " + info);
    }

    @Override
    public void onConnected(ConnectInfo info) {
        engineHandler.post(() -> {
            // Only the first onConnected after a join counts.
            if (!connected) {
                connected = true;
                statisticsMonitor.markSessionConnected();
                post(() -> handler.onCallEstablished());
            }
        });
    }

    @Override
    public void onPeopleJoined(long uid, PeopleJoinInfo info) {
        engineHandler.post(() -> {
            users.add(uid);
            statisticsMonitor.addSession(uid);
            // The receiver gets the joiner's video payload, or 0 when no info came.
            receiverManager.addReceiver(uid, info != null ? info.videoPayload : 0);
            post(() -> handler.onUserJoined(uid));
        });
    }

    @Override
    public void onPeopleLeft(long uid, int reason) {
        engineHandler.post(() -> {
            users.remove(uid);
            subscribedVideo.remove(uid);
            firstFrames.remove(uid);
            // The statistics are read before the receiver is removed and then passed to
            // onUserLeave.
            com.netease.nrtc.sdk.common.statistics.RtcStats stats = statisticsMonitor.getRtcStats(uid);
            receiverManager.removeReceiver(uid);
            post(() -> handler.onUserLeave(uid, stats, reason));
        });
    }

    @Override
    public void onLogoutFinished() {
        engineHandler.post(() -> {
            // dispose waits for this step through its drained latch before destroying the
            // transport.
            mediaEngine.setLoginState(false);
            joined = false;
            users.clear();
            // An empty SessionStats is reported if none ever arrived.
            SessionStats stats = lastSessionStats != null ? lastSessionStats : new SessionStats();
            post(() -> handler.onLeaveChannel(stats));
        });
    }

    @Override
    public void onServerDisconnected(int reason) {
        // These events change no engine state, so they go straight to the main thread.
        post(() -> handler.onDisconnectServer(reason));
    }

    @Override
    public void onProtocolIncompatible(int version) {
        post(() -> handler.onProtocolIncompatible(version));
    }

    @Override
    public void onLiveEvent(int eventId) {
        post(() -> handler.onLiveEvent(eventId));
    }

    @Override
    public void onPublishVideoResult(int code, int width, int height, int framerate) {
        post(() -> handler.onPublishVideoResult(code));
    }

    @Override
    public void onUnpublishVideoResult(int code) {
        post(() -> handler.onUnpublishVideoResult(code));
    }

    @Override
    public void onSubscribeVideoResult(long uid, int code) {
        post(() -> handler.onSubscribeVideoResult(uid, code));
    }

    @Override
    public void onUnsubscribeVideoResult(long uid, int code) {
        post(() -> handler.onUnsubscribeVideoResult(uid, code));
    }

    @Override
    public void onSubscribeAudioResult(int code) {
        post(() -> handler.onSubscribeAudioResult(code));
    }

    @Override
    public void onUnsubscribeAudioResult(int code) {
        post(() -> handler.onUnsubscribeAudioResult(code));
    }

    @Override
    public void onRemotePublishVideo(long uid) {
        engineHandler.post(() -> {
            // Automatic video subscription happens only in multi mode, and runs before the handler
            // hears of the publish.
            if (autoSubscribeVideo && parameters.getBoolean("key_session_multi_mode")) {
                subscribeVideo(uid);
            }
            post(() -> handler.onRemotePublishVideo(uid));
        });
    }

    @Override
    public void onRemoteUnpublishVideo(long uid) {
        post(() -> handler.onRemoteUnpublishVideo(uid));
    }

    @Override
    public void onNetQualityChange(long uid, int level, NetStatInfo info) {
        NetStats stats = new NetStats();
        if (info != null) {
            stats.audioLostRate = info.getAudioLostRate();
            stats.videoLostRate = info.getVideoLostRate();
            stats.rtt = info.getRtt();
        }
        post(() -> handler.onNetworkQuality(uid, level, stats));
    }

    @Override
    public void onReceiveVideo(byte[] frame, long uid, int width, int height, int rotation, boolean isKeyFrame) {
        // Runs on the transport's thread. The frame goes to the receiver and, if one is active, to
        // this uid's audio-video recording.
        receiverManager.pushFrame(uid, 0, frame, frame.length, false);
        recordVideo(uid, frame, frame.length, width, height, isKeyFrame);
        // add returns true only the first time for a uid, so the first-frame event fires once.
        if (firstFrames.add(uid)) {
            post(() -> handler.onFirstVideoFrameAvailable(uid));
        }
    }

    @Override
    public void onRequestKeyFrame(long uid) {
        // The field is read once, so the null check and the call use the same instance.
        VideoNative vn = videoNative;
        if (vn != null) {
            vn.sendKeyFrameRequest();
        }
    }

    @Override
    public void onForceIdrFrame(long uid) {
        onRequestKeyFrame(uid);
    }

    @Override
    public void onRequestChangeVideoBitrate(int type, int bitrate, float fraction) {
        VideoNative vn = videoNative;
        if (vn != null) {
            vn.setTargetBitrate(bitrate);
        }
    }

    /**
     * Peer notices are "<event>:<0|1>", e.g. "mute_audio:1", "mute_video:0", "enable_video:1".
     */
    @Override
    public void onNotify(String msg, long uid) {
        if (msg == null || msg.indexOf(':') < 0) {
            return;
        }
        String event = msg.substring(0, msg.indexOf(':'));
        // "mute_audio:1" gives true. Any value other than a trailing ":1" gives false.
        boolean on = msg.endsWith(":1");
        switch (event) {
            case "mute_audio":
                post(() -> handler.onUserMuteAudio(uid, on));
                break;
            case "mute_video":
                post(() -> handler.onUserMuteVideo(uid, on));
                break;
            case "enable_video":
                post(() -> handler.onUserEnableVideo(uid, on));
                break;
            default:
                // Unknown events are only logged.
                Trace.info(TAG, "notify " + msg + " from " + uid);
        }
    }

    @Override
    public void onP2PState(int code) {
        Trace.info(TAG, "p2p state " + code);
    }

    @Override
    public void onPeerNetTypeChange(int netType) {
        Trace.info(TAG, "peer net type " + netType);
    }

    @Override
    public void onPublicIpChange(String ip, boolean hasProxy) {
        Trace.info(TAG, "public ip " + ip + ", proxy " + hasProxy);
    }

    @Override
    public void onPeerDisconnected() {
        Trace.info(TAG, "peer disconnected");
    }

    @Override
    public void onVideoDropFrame(int width, int height) {
        Trace.info(TAG, "video drop frame " + width + "x" + height);
    }

    @Override
    public void onSendAudioSignal(int signal, int value) {
        Trace.info(TAG, "send audio signal " + signal + ", " + value);
    }

    @Override
    public void onReceivedAudioSignal(long signal, long uid, long first, long second, long third, long fourth, long fifth) {
        Trace.info(TAG, "received audio signal " + signal + " from " + uid);
    }

    @Override
    public void onRemoteSubscribeCallback(int code) {
        Trace.info(TAG, "remote subscribe " + code);
    }

    @Override
    public void onRemoteUnsubscribeCallback(int code) {
        Trace.info(TAG, "remote unsubscribe " + code);
    }

    // ---------------------------------------------------------------- AudioFrameHandler

    @Override
    public int onSendAudioFrame(long time, WrappedNativeAudioFrame frame) {
        // Frames are dropped, with result 0, while local audio is muted or before the join
        // succeeds.
        if (localAudioMuted || !joined) {
            return 0;
        }
        recordAudio(rtcConfig.userId, frame);
        return mediaEngine.sendAudio(frame) ? 0 : -1;
    }

    @Override
    public WrappedNativeAudioFrame onGetAudioFrame(long uid, int index) {
        // Returning null plays nothing for that uid. Muted frames are not recorded either.
        if (allRemoteAudioMuted || mutedAudio.contains(uid) || !joined) {
            return null;
        }
        WrappedNativeAudioFrame frame = mediaEngine.getAudio(uid, index);
        recordAudio(uid, frame);
        return frame;
    }

    /**
     * The frame of uid goes to the audio recording and to the uid's audio-video recording.
     */
    private void recordAudio(long uid, WrappedNativeAudioFrame frame) {
        long audio = audioRecording;
        Long av = avRecordings.get(uid);
        // Returns early when the frame is null or no recording of either kind is active.
        if (frame == null || (audio == 0 && av == null)) {
            return;
        }
        // Assumes 16-bit samples. For example, 480 samples in mono make 960 bytes.
        int bytes = frame.getSamplesPerChannel() * frame.getNumChannels() * 2;
        if (audio != 0) {
            recorder.writeAudio(audio, uid, 2, frame.getData(), bytes, frame.getSampleRateHz(), frame.getNumChannels());
        }
        if (av != null) {
            recorder.writeAudio(av, uid, 1, frame.getData(), bytes, frame.getSampleRateHz(), frame.getNumChannels());
        }
    }

    private void recordVideo(long uid, byte[] data, int size, int width, int height, boolean keyFrame) {
        Long av = avRecordings.get(uid);
        if (av != null) {
            recorder.writeVideo(av, uid, data, size, width, height, keyFrame);
        }
    }

    // ---------------------------------------------------------------- AudioEffectListener

    @Override
    public void onReportSpeaker(int count, long[] ids, int[] levels, int totalLevel) {
        post(() -> handler.onReportSpeaker(count, ids, levels, totalLevel));
    }

    @Override
    public void onAudioDeviceEvent(int event, String desc) {
        // The device event id is offset by 3000. For example, event 2 reaches the handler as 3002.
        post(() -> handler.onDeviceEvent(3000 + event, desc));
    }

    @Override
    public void onAudioMixingProgress(AudioMixing mixing) {
        long played = mixing.getPlayed();
        long total = mixing.getTotal();
        post(() -> handler.onAudioMixingProgressUpdated(played, total));
    }

    @Override
    public void onAudioMixingEvent(int event) {
        post(() -> handler.onAudioMixingEvent(event));
    }

    @Override
    public void onAudioEffectPlayEvent(int soundId, int event) {
        post(() -> handler.onAudioEffectPlayEvent(soundId, event));
    }

    @Override
    public boolean onAudioFrameFilter(AudioFrame frame) {
        IRtcEventHandler h = handler;
        // With no handler, every frame passes.
        return h == null || h.onAudioFrameFilter(frame);
    }

    @Override
    public void onAudioEffectPreloadResult(int id, int status) {
        post(() -> handler.onAudioEffectPreload(id, status));
    }

    // ---------------------------------------------------------------- StatisticsMonitor.DataSource

    @Override
    public boolean isCallActive() {
        return connected;
    }

    @Override
    public boolean isRunning() {
        return joined;
    }

    @Override
    public void setMediaListener(MediaStatsCollector.Listener listener) {
        // Transmit statistics are supplied only while joined. Audio statistics are updated on
        // every call.
        if (listener != null && joined) {
            listener.onTxStats(mediaEngine.getNetStatInfo(), mediaEngine.getSessionTotalSendBytes(),
                    mediaEngine.getSessionTotalRecvBytes());
        }
        statisticsMonitor.getAudioStatsCollector().update(voiceEngine.getAudioStats(), voiceEngine.getConfigStats());
    }

    @Override
    public void setAudioListener(AudioListener listener, boolean on) {
        // Passing on=false detaches any listener.
        audioListener = on ? listener : null;
    }

    @Override
    public void setMemoryListener(MemoryStatsCollector.Listener listener) {
        if (listener != null) {
            Runtime rt = Runtime.getRuntime();
            listener.onMemoryUsage("java", rt.totalMemory() - rt.freeMemory());
        }
    }

    @Override
    public HashSet<Long> getSubscribedUids() {
        // Returns a copy taken under the set's lock, because iterating a synchronized set requires
        // holding it.
        synchronized (subscribedVideo) {
            return new HashSet<>(subscribedVideo);
        }
    }

    @Override
    public int fillActiveUids(long[] uids) {
        int n = 0;
        // Fills at most uids.length entries and returns the count. The audio listener is called
        // afterwards, outside the lock.
        synchronized (users) {
            for (Long uid : users) {
                if (n >= uids.length) {
                    break;
                }
                uids[n++] = uid;
            }
        }
        AudioListener listener = audioListener;
        for (int i = 0; listener != null && i < n; i++) {
            listener.onAudio(uids[i]);
        }
        return n;
    }

    @Override
    public AudioRxInfo getAudioRxInfo(long uid) {
        return mediaEngine.getAudioRxInfo(uid);
    }

    @Override
    public VideoRxInfo getVideoRxInfo(long uid) {
        VideoRxInfo info = new VideoRxInfo();
        com.netease.nrtc.video.model.ReceiverStats stats = receiverManager.getStats(uid);
        if (stats != null) {
            info.receivePacketCount = stats.receivedFrames;
            info.decodedPacketCount = stats.decodedFrames;
        }
        return info;
    }

    @Override
    public AVSyncStat getAvSyncStat(long uid) {
        return mediaEngine.getAVSyncStat(uid);
    }

    @Override
    public void onSessionStats(SessionStats stats) {
        // Kept so onLeaveChannel can report the last statistics.
        lastSessionStats = stats;
        post(() -> handler.onSessionStats(stats));
    }

    // ---------------------------------------------------------------- recorder, snapshot

    @Override
    public boolean setUserRecording(long uid, long recorderHandle) {
        RtcConfig config = rtcConfig;
        boolean ok;
        // The own uid records through the local encoder, and any other uid through its receiver.
        // The map follows the outcome, so writes go only to accepted handles.
        if (config != null && uid == config.userId) {
            VideoNative vn = videoNative;
            ok = vn != null && vn.enableAVRecording(recorderHandle);
        } else {
            ok = receiverManager.registerAVRecording(uid, recorderHandle);
        }
        if (ok) {
            avRecordings.put(uid, recorderHandle);
        } else {
            avRecordings.remove(uid);
        }
        return ok;
    }

    @Override
    public boolean setAudioRecording(long recorderHandle) {
        // Accepted only while joined. Otherwise the handle is cleared to 0, which turns audio
        // recording off.
        audioRecording = joined ? recorderHandle : 0;
        return joined;
    }

    @Override
    public void onAVRecordingCompletion(long uid, String filePath) {
        post(() -> handler.onAVRecordingCompletion(uid, filePath));
    }

    @Override
    public void onAudioRecordingCompletion(String filePath) {
        post(() -> handler.onAudioRecordingCompletion(filePath));
    }

    @Override
    public void onLowStorage(long leftSize) {
        post(() -> handler.onLowStorageSpaceWarning(leftSize));
    }

    @Override
    public void onSnapshotSaved(long uid, boolean success, String path) {
        post(() -> handler.onTakeSnapshotResult(uid, success, path));
    }

    // ---------------------------------------------------------------- capturer, encoder

    @Override
    public void onCapturerStarted(boolean success) {
        post(() -> handler.onVideoCapturerStarted(success));
    }

    @Override
    public void onCapturerStopped() {
        post(() -> handler.onVideoCapturerStopped());
    }

    @Override
    public int onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, int format, int stride,
                                         int offset, long timestamp, boolean mirror) {
        VideoNative vn = videoNative;
        IRtcEventHandler h = handler;
        // The frame is dropped when there is no encoder, the engine is disposed, or local video is
        // muted. The handler's filter can also reject it.
        if (vn == null || h == null || localVideoMuted) {
            return -1;
        }
        VideoFrame frame = new VideoFrame();
        frame.data = data;
        frame.dataLen = data.length;
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        frame.format = format;
        if (!h.onVideoFrameFilter(frame, false)) {
            return -1;
        }
        // The capture size follows the latest frame, which later publishing and recording use.
        captureWidth = width;
        captureHeight = height;
        // The frame's fields are read back after the filter, so any changes the handler makes are
        // what get encoded.
        int ret = vn.onFrameCapturedWith(frame.data, frame.dataLen, frame.width, frame.height, frame.rotation,
                frame.format, false, rotation, 0, captureFps, 0, null, 0);
        // Frames are encoded only while joined. Before that they are only passed to
        // onFrameCapturedWith.
        if (ret == 0 && joined) {
            vn.encodeCaptureFrameWith(false, timestamp, 0, 0, false);
        }
        return ret;
    }

    @Override
    public int onByteBufferFrameCaptured(ByteBuffer data, int width, int height, int rotation, int format, int stride,
                                         int offset, long timestamp, boolean mirror) {
        // Copies the buffer's remaining bytes and advances its position past them.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return onByteBufferFrameCaptured(bytes, width, height, rotation, format, stride, offset, timestamp, mirror);
    }

    @Override
    public int onTextureFrameCaptured(int texture, int width, int height, float[] transform, int rotation, int format,
                                      long timestamp, boolean mirror) {
        VideoNative vn = videoNative;
        if (vn == null || localVideoMuted) {
            return -1;
        }
        return vn.onTextureFrameCapturedWith(texture, width, height, transform, rotation, timestamp, false, false, format);
    }

    @Override
    public void onFrameEncoded(byte[] data, int size, int type) {
        if (joined && !localVideoMuted) {
            mediaEngine.sendVideo(data, size, type);
            // Type 1 is passed to the recorder as a key frame.
            recordVideo(rtcConfig.userId, data, size, captureWidth, captureHeight, type == 1);
        }
    }
}
