package com.netease.nimlib.rts.config;

import com.netease.nrtc.engine.rawapi.RtcConfig;

/**
 * 实时会话音频通道的引擎配置
 */
public final class RtcConfigBuilder {
    private String sessionId;

    public RtcConfigBuilder setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public RtcConfig build() {
        return new RtcConfig();
    }

    /**
     * 服务器录音是否允许：没有外部策略限制时允许
     */
    public boolean isRecordAllowed() {
        return true;
    }
}
