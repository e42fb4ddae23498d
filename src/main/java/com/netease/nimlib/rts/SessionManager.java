package com.netease.nimlib.rts;

interface SessionManager {
    void removeSession(String localSessionId);
}
