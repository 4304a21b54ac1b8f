/*
 * Static helpers for connectivity: one shared Wi-Fi lock that acquireWifiLock creates and
 * releaseWifiLock drops, plus a check for an active, connected network.
 */
package com.veldefen.linglong.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    private static WifiManager.WifiLock wifiLock = null;
    
    public static ConnectivityManager getConnectivityManager(Context context) {
    	return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Stores the new lock in the shared field so releaseWifiLock can reach it; if the Wi-Fi
     * service is missing, the field is left unchanged.
     */
    public static void acquireWifiLock(Context context) {
    	WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
		if (wifiManager != null) {
	        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "meq");
			if (wifiLock != null) {
				wifiLock.acquire();
			}
		}
    }

    /**
     * The isHeld check avoids releasing a lock that is not held; the field is cleared either way.
     */
    public static void releaseWifiLock() {
    	if (wifiLock != null && wifiLock.isHeld()) {
    		wifiLock.release();
    	}
    	wifiLock = null;
    }
    
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = NetworkUtils.getConnectivityManager(context);

		NetworkInfo netInfo = manager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
}
