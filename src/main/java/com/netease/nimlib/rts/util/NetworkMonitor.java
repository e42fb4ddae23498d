package com.netease.nimlib.rts.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接变化监听：断开后恢复时通知重连
 */
public final class NetworkMonitor {

    public interface Listener {
        void onNetworkDisconnect();

        void onNetworkReconnect();
    }

    private final Context context;
    private final Listener listener;
    private boolean connected;
    private boolean lost;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged(isConnected());
        }
    };

    public NetworkMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void startup() {
        if (registered) {
            return;
        }
        connected = isConnected();
        lost = false;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public synchronized void shutdown() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }

    private void onConnectivityChanged(boolean now) {
        if (now == connected) {
            return;
        }
        connected = now;
        if (!now) {
            lost = true;
            listener.onNetworkDisconnect();
        } else if (lost) {
            lost = false;
            listener.onNetworkReconnect();
        }
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
