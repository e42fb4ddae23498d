package com.netease.nimlib.rts.internal;

/**
 * 数据通道引擎
 */
public interface RtsEngine {
    boolean start(RtsConnectParams params);

    void stop();

    void dispose();

    void reconnect();

    /**
     * @param toUid 0 为发给其余所有成员
     */
    boolean sendData(byte[] data, int length, long toUid);
}
