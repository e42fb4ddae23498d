/*
 * Static entry points for network detection that forward to NetDetectHelper and INetDetectEngine;
 * the returned detection id reappears as the first argument of AVChatNetDetectCallback.
 */
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.avchat.NetDetectHelper;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;

/**
 * 网络探测。
 */
public class AVChatNetDetector {

    /**
     * 开始网络探测，返回探测id。
     */
    public static String startNetDetect(int detectType, AVChatNetDetectCallback callback) {
        return NetDetectHelper.startNetDetect(detectType, callback);
    }

    /**
     * 设置私有化的网络探测服务器地址。
     */
    public static void setCustomNetDetectServer(String server) {
        INetDetectEngine.setCustomNetDetectServer(server);
    }
}
