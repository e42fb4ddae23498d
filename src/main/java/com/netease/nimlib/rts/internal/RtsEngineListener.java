package com.netease.nimlib.rts.internal;

public interface RtsEngineListener {
    void onConnected();

    void onAuthResult(int code, String message);

    void onConnectError(int code);

    void onUserJoin(long uid);

    void onUserLeave(long uid, int reason);

    void onDisconnectServer();

    void onTunData(byte[] data, int length, long fromUid);
}
