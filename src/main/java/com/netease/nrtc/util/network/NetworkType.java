package com.netease.nrtc.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.sdk.NRtcConstants.ConnectionType;

/**
 * The active network as an NRtcConstants.ConnectionType code.
 */
public class NetworkType {
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return ConnectionType.CONNECTION_NONE;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectionType.CONNECTION_ETHERNET;
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionType.CONNECTION_WIFI;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    return ConnectionType.CONNECTION_BLUETOOTH;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return ConnectionType.CONNECTION_2G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return ConnectionType.CONNECTION_4G;
                        default:
                            return ConnectionType.CONNECTION_3G;
                    }
                default:
                    return ConnectionType.CONNECTION_UNKNOWN;
            }
        } catch (Exception e) {
            return ConnectionType.CONNECTION_UNKNOWN;
        }
    }
}
