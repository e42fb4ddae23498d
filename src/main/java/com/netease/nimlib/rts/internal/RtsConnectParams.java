package com.netease.nimlib.rts.internal;

public final class RtsConnectParams {
    public String userId;
    public String serverAddress;
    public String token;
    public long channelId;
    public byte[] encryptKey;
    public int flags;
    public boolean recordDataTun;
    public ProxyConfig proxyConfig;

    public static final class ProxyConfig {
        public String scheme;
        public String userName;
        public String userPassword;
        public String host;
        public int port;
    }
}
