package com.netease.nimlib.rts;

import java.util.Map;

public final class KeepCallingResult {
    private final boolean keepCalling;
    private final Map<String, Long> accountTimeMap;

    public KeepCallingResult(boolean keepCalling, Map<String, Long> accountTimeMap) {
        this.keepCalling = keepCalling;
        this.accountTimeMap = accountTimeMap;
    }

    public boolean shouldKeepCalling() {
        return keepCalling;
    }

    public Map<String, Long> getAccountTimeMap() {
        return accountTimeMap;
    }
}
