package com.netease.nimlib.rts.net.protocol.model.tunnel;

import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import java.io.Serializable;

/**
 * 一个通道的接入配置：数据通道的 proxyAddress 为数据服务器地址，音频通道的为 RtcConfig.proxy
 */
public final class TunnelConfig implements Serializable {
    private final RTSTunnelType tunnelType;
    private final String token;
    private final String proxyAddress;
    private final String turnAddress;

    public TunnelConfig(RTSTunnelType tunnelType, String token, String proxyAddress, String turnAddress) {
        this.tunnelType = tunnelType;
        this.token = token;
        this.proxyAddress = proxyAddress;
        this.turnAddress = turnAddress;
    }

    public RTSTunnelType getTunnelType() {
        return tunnelType;
    }

    public String getToken() {
        return token;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public String getTurnAddress() {
        return turnAddress;
    }
}
