package com.caltelin.tabgame.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltelin.tabgame.system.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the network comes or goes. Registered in code by its users for
 * ConnectivityManager.CONNECTIVITY_ACTION; the first broadcast received always reports the current
 * state, later ones only a change.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new CopyOnWriteArrayList<>();
    /** Null until the first broadcast. */
    private Boolean connected;

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = Util.isOnline(context);
        if (connected != null && connected == online) {
            return;
        }
        connected = online;
        for (NetworkStateReceiverListener listener : listeners) {
            if (online) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }
}
