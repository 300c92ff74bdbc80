package com.caltelin.tabgame.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.caltelin.tabgame.TabtourApp;

/**
 * Tells whether the device's connection is fast enough for uploads and frequent position messages.
 */
public class Connectivity {

    /**
     * True for a connected non-mobile network (Wi-Fi, Ethernet) and for mobile data faster than
     * 2G (GPRS, EDGE, CDMA, 1xRTT, iDEN and unknown types count as slow). A null context falls
     * back to the application; without one the answer is false.
     */
    public static boolean isConnectedFast(Context context) {
        if (!Util.isOnline(context)) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) (context == null ? TabtourApp.getAppContext() : context)
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
