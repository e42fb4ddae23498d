/*
 * Proxy settings that are set only through the constructor and read by native code through the
 * annotated getters. Because native code calls the getters by name, their names and return types
 * have to stay as they are.
 */
package com.netease.nrtc.internal;

import com.netease.nrtc.base.annotation.CalledByNative;

/**
 * The socks5 proxy the native engine connects through.
 */
public class ClientSocks5Info {
    private String scheme;
    private String host;
    private int port;
    private String userName;
    private String password;

    /**
     * Leaves every string null and the port at 0.
     */
    public ClientSocks5Info() {
    }

    public ClientSocks5Info(String scheme, String host, int port, String userName, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    @CalledByNative
    public String getScheme() {
        return scheme;
    }

    @CalledByNative
    public String getHost() {
        return host;
    }

    @CalledByNative
    public int getPort() {
        return port;
    }

    @CalledByNative
    public String getUserName() {
        return userName;
    }

    @CalledByNative
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Omits the password, so logging the object never prints it.
        return "ClientSocks5Info{scheme=" + scheme + ", host=" + host + ", port=" + port + ", userName=" + userName + "}";
    }
}
