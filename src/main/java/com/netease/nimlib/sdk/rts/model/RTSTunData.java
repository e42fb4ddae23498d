/*
 * An immutable holder for one packet on the data tunnel, tied to a session id.
 */
package com.netease.nimlib.sdk.rts.model;

/**
 * 数据通道的一包数据：发送时 account 为接收方（null 为所有人），收到时为发送方
 */
public class RTSTunData {
    private final String sessionId;
    private final String account;
    /**
     * The array is stored as given and not copied, so it must not be changed after construction.
     */
    private final byte[] data;
    /**
     * The number of bytes of data that count; the array itself may be longer.
     */
    private final int length;

    public RTSTunData(String sessionId, String account, byte[] data, int length) {
        this.sessionId = sessionId;
        this.account = account;
        this.data = data;
        this.length = length;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAccount() {
        return account;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
