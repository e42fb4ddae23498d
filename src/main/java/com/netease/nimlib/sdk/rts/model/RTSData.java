/*
 * A read-only, serializable view of one session's identifiers, extra text, time tag and tunnel
 * kinds; it declares only getters.
 */
package com.netease.nimlib.sdk.rts.model;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import java.io.Serializable;
import java.util.List;

/**
 * 会话信息
 */
public interface RTSData extends Serializable {
    String getAccount();

    long getChannelId();

    String getExtra();

    String getLocalSessionId();

    long getTimeTag();

    List<RTSTunnelType> getTunnelTypes();
}
