/*
 * Holds the settings that native media-engine code reads through the getters marked as called by
 * native code, while Java callers fill it in through the setters. The constructor sets a default
 * for nearly every field. Most setters store their argument unchanged. A few translate it first:
 * setLogLevel remaps the level, setAudioSampleRate and setVoipMode turn a boolean into a numeric
 * code, setNetType converts through MediaEnumMapper, and setOsType reduces any input to TV or
 * DEFAULT. The getters return the stored value with no conversion, so native code sees the
 * translated codes, not the raw setter arguments.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;
import com.netease.nrtc.sdk.NRtcConstants.OSCategory;

@CalledByNative
public class NEMediaEngineConfig {

    /**
     * Only logFileName and logPath rely on their field initializers, because the constructor
     * assigns every other field but not these two.
     */
    private String logFileName = "nrtc_engine";
    private String logPath = "";
    private String encryptToken = "";
    private long clientId;
    private long channelId;
    private int encryptType;
    private int clientType;
    /**
     * Holds the engine-scale level produced by setLogLevel, not the value the caller passed in;
     * the default 6 matches that method's fallback branch.
     */
    private int logLevel;
    private boolean checkProxy;
    private boolean punching;
    private int audioParameter;
    private int videoResolution;
    private int videoParameter;
    /**
     * Holds code 1 or 2 as chosen by setVoipMode; the default 1 is the same as passing false.
     */
    private int voipMode;
    private boolean isAudience;
    /**
     * Holds the value returned by MediaEnumMapper.toNetType, not the raw argument of setNetType.
     */
    private int netType;
    private int ispType;
    /**
     * setOsType only ever stores OSCategory.TV or OSCategory.DEFAULT here.
     */
    private int osType;
    private int screenResolution;
    private boolean supportAudioRecord;
    private boolean supportVideoRecord;
    private boolean singleRecordInMeeting;
    private int recordType;
    private boolean isHostSpeaker;
    private boolean meetingMode;
    private boolean doubleTunnelKey;
    private String proxyIp;
    private String turnIp;
    private boolean useSocks5Proxy;
    /**
     * The constructor creates a fresh instance, so this is non-null unless setSocks5Info is later
     * given null.
     */
    private ClientSocks5Info socks5Info;
    private boolean supportBypassRtmp;
    private boolean supportBypassRtmpRecord;
    private String bypassRtmpUrl;
    private boolean bypassIsHost;
    private int participantMode;
    private String layoutString;
    private int appType;
    private int audioJitterBufferType;
    private boolean logCallback;
    /**
     * Holds code 3 or 8 as chosen by setAudioSampleRate; the default 3 is the same as asking for
     * the high sample rate.
     */
    private int audioSampleRate;
    private boolean isNewQos;
    private boolean isLowMemory;
    private boolean isLowEnergy;
    /**
     * Defaults are 80, 120 and 400 for the two audio thresholds and the video threshold; their
     * setters store any int with no range check.
     */
    private int audioStuck20msThreshold;
    private int audioStuck60msThreshold;
    private int videoStuckThreshold;
    private int avSyncMode;

    /**
     * Sets the defaults the engine gets when a caller changes nothing, for example punching and
     * doubleTunnelKey on, log level 6, video parameter 5 and audio jitter buffer type 2.
     */
    public NEMediaEngineConfig () {
        clientId = 0L;
        channelId = 0L;
        encryptToken = "";
        encryptType = 0;
        clientType = 2;
        logLevel = 6;
        checkProxy = false;
        punching = true;
        audioParameter = 4;
        videoResolution = 0;
        videoParameter = 5;
        voipMode = 1;
        isAudience = false;
        netType = 0;
        ispType = 0;
        osType = OSCategory.DEFAULT;
        screenResolution = 0;
        supportAudioRecord = false;
        supportVideoRecord = false;
        singleRecordInMeeting = false;
        recordType = 0;
        isHostSpeaker = false;
        meetingMode = false;
        doubleTunnelKey = true;
        proxyIp = "";
        turnIp = "";
        useSocks5Proxy = false;
        socks5Info = new ClientSocks5Info();
        supportBypassRtmp = false;
        supportBypassRtmpRecord = false;
        bypassRtmpUrl = "";
        bypassIsHost = false;
        participantMode = 0;
        layoutString = "";
        appType = 0;
        audioJitterBufferType = 2;
        logCallback = false;
        audioSampleRate = 3;
        isNewQos = true;
        isLowMemory = false;
        isLowEnergy = false;
        audioStuck20msThreshold = 80;
        audioStuck60msThreshold = 120;
        videoStuckThreshold = 400;
        avSyncMode = 1;
    }

    /**
     * Each getter below returns its field as stored, so any mapping has already happened in the
     * matching setter.
     */
    @CalledByNative
    public int getAppType() {
        return appType;
    }

    @CalledByNative
    public int getAudioJitterBufferType() {
        return audioJitterBufferType;
    }

    @CalledByNative
    public int getAudioParameter() {
        return audioParameter;
    }

    @CalledByNative
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    @CalledByNative
    public int getAudioStuck20msThreshold() {
        return audioStuck20msThreshold;
    }

    @CalledByNative
    public int getAudioStuck60msThreshold() {
        return audioStuck60msThreshold;
    }

    @CalledByNative
    public int getAvSyncMode() {
        return avSyncMode;
    }

    @CalledByNative
    public String getBypassRtmpUrl() {
        return bypassRtmpUrl;
    }

    @CalledByNative
    public long getChannelId() {
        return channelId;
    }

    @CalledByNative
    public long getClientId() {
        return clientId;
    }

    @CalledByNative
    public int getClientType() {
        return clientType;
    }

    @CalledByNative
    public String getEncryptToken() {
        return encryptToken;
    }

    @CalledByNative
    public int getEncryptType() {
        return encryptType;
    }

    @CalledByNative
    public int getIspType() {
        return ispType;
    }

    @CalledByNative
    public String getLayoutString() {
        return layoutString;
    }

    @CalledByNative
    public String getLogFileName() {
        return logFileName;
    }

    @CalledByNative
    public int getLogLevel() {
        return logLevel;
    }

    @CalledByNative
    public String getLogPath() {
        return logPath;
    }

    @CalledByNative
    public int getNetType() {
        return netType;
    }

    @CalledByNative
    public int getOsType() {
        return osType;
    }

    @CalledByNative
    public int getParticipantMode() {
        return participantMode;
    }

    @CalledByNative
    public String getProxyIp() {
        return proxyIp;
    }

    @CalledByNative
    public int getRecordType() {
        return recordType;
    }

    @CalledByNative
    public int getScreenResolution() {
        return screenResolution;
    }

    /**
     * Returns the held instance itself, so changes made through the returned object show up in
     * this config.
     */
    @CalledByNative
    public ClientSocks5Info getSocks5Info() {
        return socks5Info;
    }

    @CalledByNative
    public String getTurnIp() {
        return turnIp;
    }

    @CalledByNative
    public int getVideoParameter() {
        return videoParameter;
    }

    @CalledByNative
    public int getVideoResolution() {
        return videoResolution;
    }

    @CalledByNative
    public int getVideoStuckThreshold() {
        return videoStuckThreshold;
    }

    @CalledByNative
    public int getVoipMode() {
        return voipMode;
    }

    @CalledByNative
    public boolean isAudience() {
        return isAudience;
    }

    @CalledByNative
    public boolean isBypassIsHost() {
        return bypassIsHost;
    }

    @CalledByNative
    public boolean isCheckProxy() {
        return checkProxy;
    }

    @CalledByNative
    public boolean isDoubleTunnelKey() {
        return doubleTunnelKey;
    }

    @CalledByNative
    public boolean isHostSpeaker() {
        return isHostSpeaker;
    }

    @CalledByNative
    public boolean isLogCallback() {
        return logCallback;
    }

    @CalledByNative
    public boolean isLowEnergy() {
        return isLowEnergy;
    }

    @CalledByNative
    public boolean isLowMemory() {
        return isLowMemory;
    }

    @CalledByNative
    public boolean isMeetingMode() {
        return meetingMode;
    }

    @CalledByNative
    public boolean isNewQos() {
        return isNewQos;
    }

    @CalledByNative
    public boolean isPunching() {
        return punching;
    }

    @CalledByNative
    public boolean isSingleRecordInMeeting() {
        return singleRecordInMeeting;
    }

    @CalledByNative
    public boolean isSupportAudioRecord() {
        return supportAudioRecord;
    }

    @CalledByNative
    public boolean isSupportBypassRtmp() {
        return supportBypassRtmp;
    }

    @CalledByNative
    public boolean isSupportBypassRtmpRecord() {
        return supportBypassRtmpRecord;
    }

    @CalledByNative
    public boolean isSupportVideoRecord() {
        return supportVideoRecord;
    }

    @CalledByNative
    public boolean isUseSocks5Proxy() {
        return useSocks5Proxy;
    }

    /**
     * Setters from here on store their argument as given unless a comment says otherwise; null
     * strings are not replaced with the empty-string defaults.
     */
    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setAudience(boolean audience) {
        isAudience = audience;
    }

    public void setAudioJitterBufferType(int type) {
        this.audioJitterBufferType = type;
    }

    public void setAudioParameter(int parameter) {
        this.audioParameter = parameter;
    }

    /**
     * true stores 3 and false stores 8; for example, setAudioSampleRate(false) makes
     * getAudioSampleRate return 8.
     */
    public void setAudioSampleRate(boolean isHighSampleRate) {
        this.audioSampleRate = isHighSampleRate ? 3 : 8;
    }

    public void setAudioStuck20msThreshold(int threshold) {
        this.audioStuck20msThreshold = threshold;
    }

    public void setAudioStuck60msThreshold(int threshold) {
        this.audioStuck60msThreshold = threshold;
    }

    public void setAvSyncMode(int mode) {
        this.avSyncMode = mode;
    }

    public void setBypassIsHost(boolean bypassIsHost) {
        this.bypassIsHost = bypassIsHost;
    }

    public void setBypassRtmpUrl(String rtmpUrl) {
        this.bypassRtmpUrl = rtmpUrl;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setCheckProxy(boolean check) {
        this.checkProxy = check;
    }

    public void setClientId(long uid) {
        this.clientId = uid;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setDoubleTunnelKey(boolean doubleTunnelKey) {
        this.doubleTunnelKey = doubleTunnelKey;
    }

    public void setEncryptToken(String token) {
        this.encryptToken = token;
    }

    public void setEncryptType(int type) {
        this.encryptType = type;
    }

    public void setHostSpeaker(boolean isHostSpeaker) {
        this.isHostSpeaker = isHostSpeaker;
    }

    public void setIspType(int type) {
        this.ispType = type;
    }

    public void setLayoutString(String layoutString) {
        this.layoutString = layoutString;
    }

    public void setLogCallback(boolean logCallback) {
        this.logCallback = logCallback;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    // Maps the SDK log level onto the engine's log level scale
    public void setLogLevel(int logLevel) {
        // 1 or 2 become 7, 4 becomes 5, 5 becomes 4, and every other input, including 3, 6 and
        // out-of-range values, becomes 6; for example, setLogLevel(5) stores 4.
        switch (logLevel) {
            case 1:
            case 2: {
                this.logLevel = 7;
                break;
            }
            case 4: {
                this.logLevel = 5;
                break;
            }
            case 5: {
                this.logLevel = 4;
                break;
            }
            default: {
                this.logLevel = 6;
            }
        }
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setLowEnergy(boolean isLowEnergy) {
        this.isLowEnergy = isLowEnergy;
    }

    public void setLowMemory(boolean isLowMemory) {
        this.isLowMemory = isLowMemory;
    }

    public void setMeetingMode(boolean isMeetingMode) {
        this.meetingMode = isMeetingMode;
    }

    public void setNetType(int netType) {
        // The conversion is delegated, so getNetType returns whatever MediaEnumMapper.toNetType
        // produced for this argument.
        this.netType = MediaEnumMapper.toNetType(netType);
    }

    public void setNewQos(boolean enable) {
        this.isNewQos = enable;
    }

    public void setOsType(int osType) {
        // Unknown values are not rejected: anything other than OSCategory.TV falls back to
        // OSCategory.DEFAULT.
        switch (osType) {
            case OSCategory.TV: {
                this.osType = OSCategory.TV;
                break;
            }
            default: {
                this.osType = OSCategory.DEFAULT;
            }
        }
    }

    public void setParticipantMode(int participantMode) {
        this.participantMode = participantMode;
    }

    public void setProxyIp(String proxyIp) {
        this.proxyIp = proxyIp;
    }

    public void setPunching(boolean punching) {
        this.punching = punching;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setScreenResolution(int screenResolution) {
        this.screenResolution = screenResolution;
    }

    @Override
    public String toString() {
        // socks5Info is appended through its own toString, and string fields are wrapped in single
        // quotes.
        return "NEMediaEngineConfig{" + "logFileName='" + logFileName + '\'' + ", logPath='" + logPath + '\'' + ", encryptToken='" + encryptToken + '\'' + ", clientId=" + clientId + ", channelId=" + channelId + ", encryptType=" + encryptType + ", clientType=" + clientType + ", checkProxy=" + checkProxy + ", logLevel=" + logLevel + ", punching=" + punching + ", audioParameter=" + audioParameter + ", videoResolution=" + videoResolution + ", videoParameter=" + videoParameter + ", voipMode=" + voipMode + ", isAudience=" + isAudience + ", netType=" + netType + ", ispType=" + ispType + ", osType=" + osType + ", screenResolution=" + screenResolution + ", supportAudioRecord=" + supportAudioRecord + ", supportVideoRecord=" + supportVideoRecord + ", singleRecordInMeeting=" + singleRecordInMeeting + ", recordType=" + recordType + ", isHostSpeaker=" + isHostSpeaker + ", meetingMode=" + meetingMode + ", doubleTunnelKey=" + doubleTunnelKey + ", proxyIp='" + proxyIp + '\'' + ", turnIp='" + turnIp + '\'' + ", useSocks5Proxy=" + useSocks5Proxy + ", socks5Info=" + socks5Info + ", supportBypassRtmp=" + supportBypassRtmp + ", supportBypassRtmpRecord=" + supportBypassRtmpRecord + ", bypassRtmpUrl='" + bypassRtmpUrl + '\'' + ", bypassIsHost=" + bypassIsHost + ", participantMode=" + participantMode + ", layoutString='" + layoutString + '\'' + ", appType=" + appType + ", audioJitterBufferType=" + audioJitterBufferType + ", logCallback=" + logCallback + ", audioSampleRate=" + audioSampleRate + ", isNewQos=" + isNewQos + ", isLowMemory=" + isLowMemory + ", isLowEnergy=" + isLowEnergy + ", audioStuck20msThreshold=" + audioStuck20msThreshold + ", audioStuck60msThreshold=" + audioStuck60msThreshold + ", videoStuckThreshold=" + videoStuckThreshold + '}';
    }

    public void setTurnIp(String turnIp) {
        this.turnIp = turnIp;
    }

    public void setUseSocks5Proxy(boolean useSocks5Proxy) {
        this.useSocks5Proxy = useSocks5Proxy;
    }

    public void setVideoParameter(int parameter) {
        this.videoParameter = parameter;
    }

    public void setVideoResolution(int resolution) {
        this.videoResolution = resolution;
    }

    public void setVideoStuckThreshold(int threshold) {
        this.videoStuckThreshold = threshold;
    }

    public void setVoipMode(boolean resolveVoiceMode) {
        // true stores 2 and false stores 1, which is also the constructor default.
        this.voipMode = resolveVoiceMode ? 2 : 1;
    }

    /**
     * Stores the reference as given, so a null here makes getSocks5Info return null.
     */
    public void setSocks5Info(ClientSocks5Info info) {
        this.socks5Info = info;
    }

    public void setSupportAudioRecord(boolean supportAudioRecord) {
        this.supportAudioRecord = supportAudioRecord;
    }

    public void setSupportBypassRtmp(boolean supportBypassRtmp) {
        this.supportBypassRtmp = supportBypassRtmp;
    }

    public void setSupportBypassRtmpRecord(boolean supportRecord) {
        this.supportBypassRtmpRecord = supportRecord;
    }

    public void setSupportVideoRecord(boolean supportRecord) {
        this.supportVideoRecord = supportRecord;
    }
}
