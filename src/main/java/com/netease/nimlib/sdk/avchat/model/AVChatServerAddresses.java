/*
 * Five public String fields, one per server role, handed to the enableRtc overloads that take
 * addresses.
 */
package com.netease.nimlib.sdk.avchat.model;

/**
 * 私有化部署的服务器地址。
 */
public class AVChatServerAddresses {
    public String compatServer;
    public String functionServer;
    public String netDetectServer;
    public String roomServer;
    public String statisticsServer;
}
