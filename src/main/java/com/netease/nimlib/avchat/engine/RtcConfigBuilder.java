/*
 * Collects candidate channel-config strings through setConfigValue, then derives from the last
 * accepted one the engine's RtcConfig and whether recording is allowed.
 */
package com.netease.nimlib.avchat.engine;

import android.text.TextUtils;

import com.netease.nrtc.engine.impl.ChannelConfigResponse;
import com.netease.nrtc.engine.rawapi.RtcConfig;

/**
 * Builds the engine join config from the channel config the server sends with a chat (in the
 * session name or the notify text). Values that are empty or not a channel config are ignored;
 * a later valid value replaces an earlier one.
 */
public final class RtcConfigBuilder {

    private ChannelConfigResponse response;

    public void setConfigValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            ChannelConfigResponse parsed = new ChannelConfigResponse(value);
            // Only a response with code 200 is kept. A response with any other code, or a string
            // the constructor rejects, leaves the earlier value in place, so a valid config
            // followed by junk still builds from the valid one.
            if (parsed.getCode() == 200) {
                response = parsed;
            }
        } catch (Exception e) {
            // not a channel config
        }
    }

    public RtcConfig build() {
        // Without an accepted config, the engine gets a default RtcConfig.
        return response != null ? response.getConfig() : new RtcConfig();
    }

    /**
     * True when the server allows recording, or when no channel config was given.
     */
    public boolean isRecordingEnabled() {
        return response == null || response.isServerRecordAllowed();
    }
}
