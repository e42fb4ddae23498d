package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;

import java.util.Map;

public final class AccountMappingEvent extends RTSCommonEvent {
    private final Map<String, Long> accountIdMap;

    public AccountMappingEvent(Map<String, Long> accountIdMap) {
        super(RTSEventType.NOTIFY_ACCOUNT_ID_MAPPING);
        this.accountIdMap = accountIdMap;
    }

    public Map<String, Long> getAccountIdMap() {
        return accountIdMap;
    }
}
