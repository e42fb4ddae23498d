/*
 * Holds the data of one real-time session: channel, peer account, tunnel types, time tag and extra
 * text, plus per-tunnel configurations, target accounts and account maps. Callers read it through
 * RTSData, and it is filled in through setters. localSessionId is the key RTSManagerImpl uses to
 * find the matching RtsSession.
 */
package com.netease.nimlib.rts;

import android.text.TextUtils;

import com.netease.nimlib.rts.net.protocol.model.tunnel.TunnelConfig;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RTSSessionInfo implements RTSData {
    private long channelId;
    private long timeTag;
    private String account;
    private String extra;
    private String localSessionId;
    private String sessionId;
    private List<RTSTunnelType> tunnelTypes;

    public RTSSessionInfo() {
    }

    public RTSSessionInfo(long channelId, String account) {
        // Uses the current wall-clock time in milliseconds as the time tag.
        this(channelId, account, System.currentTimeMillis());
    }

    public RTSSessionInfo(long channelId, String account, long timeTag) {
        this.channelId = channelId;
        this.account = account;
        this.tunnelTypes = null;
        this.timeTag = timeTag;
    }

    public final TunnelConfig getTunnel(RTSTunnelType callType) {
        // Returns null when no tunnels have been added or none has this type.
        if (tunnels != null && tunnels.containsKey(callType)) {
            return tunnels.get(callType);
        }
        return null;
    }

    public final long getUserId() {
        return this.userId;
    }

    public final void setUserId(long userId) {
        this.userId = userId;
    }

    public final Map<String, Long> getAccountIdMap() {
        return this.accountIdMap;
    }

    public final void setAccountIdMap(Map<String, Long> accountIdMap) {
        // A null argument becomes an empty map, and the field also starts as an empty map, so
        // getAccountIdMap never returns null.
        this.accountIdMap = accountIdMap != null ? accountIdMap : new HashMap<String, Long>();
    }

    public final List<String> getKeepCallingTargets() {
        // Returns a new list of the map's keys, so changing the list does not touch the map.
        // Returns null when no map is set.
        return accountTimeMap != null ? new ArrayList<>(accountTimeMap.keySet()) : null;
    }

    public final List<String> getTargetAccounts() {
        return this.targetAccounts;
    }

    public final void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public final void setNotifyOption(RTSNotifyOption notifyOption) {
        this.notifyOption = notifyOption;
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final void setTunnelTypes(List<RTSTunnelType> tunnelTypes) {
        this.tunnelTypes = tunnelTypes;
    }

    public final void setAccountTimeMap(Map<String, Long> accountTimeMap) {
        this.accountTimeMap = accountTimeMap;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public final void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    public final void addTunnels(List<TunnelConfig> configs) {
        // A null or empty list changes nothing. The map is created on first use, and a later
        // config with the same tunnel type replaces the earlier one.
        if (configs != null && !configs.isEmpty()) {
            if (tunnels == null) {
                tunnels = new HashMap<>(3);
            }
            for (TunnelConfig config : configs) {
                tunnels.put(config.getTunnelType(), config);
            }
        }
    }

    public final Map<String, Long> getAccountTimeMap() {
        return this.accountTimeMap;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final void setTargetAccounts(List<String> targetAccounts) {
        this.targetAccounts = targetAccounts;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public final String getAccount() {
        return this.account;
    }

    @Override
    public final long getChannelId() {
        return this.channelId;
    }

    @Override
    public final String getExtra() {
        // A set notify option wins even if its extendMessage is null. Otherwise an empty extra is
        // reported as null: extra "" gives null, while "hi" gives "hi".
        if (notifyOption != null) {
            return notifyOption.extendMessage;
        }
        if (!TextUtils.isEmpty(extra)) {
            return extra;
        }
        return null;
    }

    @Override
    public final String getLocalSessionId() {
        return this.localSessionId;
    }

    @Override
    public final long getTimeTag() {
        return timeTag;
    }

    @Override
    public final List<RTSTunnelType> getTunnelTypes() {
        return this.tunnelTypes;
    }

    /**
     * These fields are set only through setters. tunnels stays null until addTunnels receives a
     * non-empty list.
     */
    private long startTime;
    private RTSNotifyOption notifyOption;
    private List<String> targetAccounts;
    private Map<String, Long> accountTimeMap;
    private Map<RTSTunnelType, TunnelConfig> tunnels;
    private boolean enabled;
    private long userId;
    private Map<String, Long> accountIdMap = new HashMap<>();
}
