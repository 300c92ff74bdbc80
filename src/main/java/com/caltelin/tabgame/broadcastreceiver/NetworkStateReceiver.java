package com.caltelin.tabgame.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltelin.tabgame.system.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners, on each ConnectivityManager.CONNECTIVITY_ACTION broadcast (registered in
 * code by its users), whether a network is up: a change of network (e.g. mobile to Wi-Fi) is
 * reported as available again.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = Util.isOnline(context);
        for (NetworkStateReceiverListener listener : listeners) {
            if (online) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }
}
