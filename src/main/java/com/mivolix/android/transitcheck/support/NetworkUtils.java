/*
 * Answers whether the device has an active network connection, and whether that connection is of a
 * type the app accepts, both read from the ConnectivityManager's active NetworkInfo.
 */
package com.mivolix.android.transitcheck.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mivolix.android.transitcheck.AppReve;

public class NetworkUtils {

    /**
     * Is Network Connected
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppReve.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        // A missing ConnectivityManager is treated like having no active network, so the result is
        // false.
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // Any connected transport counts here; the type is not examined.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Is Network Usable
     */
    public static boolean isNetworkUsable() {
        ConnectivityManager cm = (ConnectivityManager) AppReve.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // Adds a transport check on top of the connected test used by isNetworkConnected.
        return networkInfo != null && networkInfo.isConnected() && isAcceptableNetworkType(networkInfo.getType(), networkInfo.getSubtype());
    }

    /**
     * Ethernet and Wi-Fi are always accepted, and a mobile connection only for the listed
     * subtypes, so mobile on NETWORK_TYPE_EDGE returns false.
     */
    private static boolean isAcceptableNetworkType(int type, int subType) {
        switch (type) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    default:
                        return false;
                }

        }
        // Reached for any other connection type, such as Bluetooth or VPN.
        return false;
    }
}
