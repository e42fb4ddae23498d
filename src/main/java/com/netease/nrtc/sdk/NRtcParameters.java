/*
 * Keeps engine parameters in one RtcParameters object, addressed by Key objects that carry only a
 * string name. The compiler checks a Key's type parameter at set and get, but the type is not
 * stored, so get's cast is unchecked. Two keys with the same name reach the same entry.
 */
package com.netease.nrtc.sdk;

import com.netease.nrtc.engine.rawapi.RtcParameters;

/**
 * Engine parameters read and written through typed keys.
 */
public class NRtcParameters {

    /** 多人会话模式 */
    public static final Key<Boolean> KEY_SESSION_MULTI_MODE = Key.createSpecializedKey("key_session_multi_mode");
    /** 服务器录制音频 */
    public static final Key<Boolean> KEY_SERVER_AUDIO_RECORD = Key.createSpecializedKey("key_server_audio_record");
    /** 服务器录制视频 */
    public static final Key<Boolean> KEY_SERVER_VIDEO_RECORD = Key.createSpecializedKey("key_server_video_record");
    /** 服务器录制主讲人 */
    public static final Key<Boolean> KEY_SERVER_RECORD_SPEAKER = Key.createSpecializedKey("key_server_record_speaker");
    /** 互动直播模式 */
    public static final Key<Boolean> KEY_SESSION_LIVE_MODE = Key.createSpecializedKey("key_session_live_mode");

    public static final class Key<T> {
        private final String name;

        private Key(String name) {
            this.name = name;
        }

        public static <T> Key<T> createSpecializedKey(String name) {
            return new Key<>(name);
        }

        public String name() {
            return name;
        }
    }

    /**
     * Replaceable through setRawParameters, null included.
     */
    private RtcParameters parameters = new RtcParameters();

    public <T> void set(Key<T> key, T value) {
        parameters.setObject(key.name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        // Returns whatever object is stored under the name; a value of another type surfaces as a
        // ClassCastException where the caller assigns it.
        return (T) parameters.getObject(key.name);
    }

    public boolean getBoolean(Key<Boolean> key) {
        return parameters.getBoolean(key.name);
    }

    public boolean containsKey(Key<?> key) {
        // Answers false when the raw object has been set to null.
        return parameters != null && parameters.containsKey(key.name);
    }

    /** 只请求该 Key，getParameters 时由引擎填入取值 */
    public void setRequestKey(Key<?> key) {
        parameters.setObject(key.name, null);
    }

    public RtcParameters getRawParameters() {
        return parameters;
    }

    public void setRawParameters(RtcParameters parameters) {
        this.parameters = parameters;
    }
}
