/*
 * Every network check goes through getNetworkInfo, which returns null when there is no
 * connectivity service or no active network. Each public check treats null as not connected.
 * isConnectedFast adds a speed test based on the network type and mobile sub-type. deleteCache is
 * separate: it empties the cache folder but keeps the folder itself.
 */
package com.dorvarix.android.text.epc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dorvarix.android.text.util.FileUtils;

import java.io.File;

/**
 * Connectivity checks on the active network, and clearing of the app's cache directory.
 */
public class ConnectivityUtil {

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no default network is up, for example in airplane
        // mode.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // A network that is still connecting counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * True when the active connected network is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when the active connected network is fast: Wi-Fi, a wired or other non-mobile link, or
     * a mobile network of the 3G generation or later.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    private static boolean isConnectionFast(int type, int subType) {
        // Only TYPE_MOBILE is graded. Wi-Fi, Ethernet and every other type count as fast.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // An unknown sub-type is treated as slow.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                // UMTS, EVDO, HSPA, HSPA+, eHRPD, LTE, NR and later types.
                return true;
        }
    }

    /**
     * Deletes everything in the app's cache directory.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            // listFiles returns null when the folder cannot be read, and then nothing is deleted.
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    FileUtils.deleteRecursive(child);
                }
            }
        } catch (Exception e) {
            // Failures are printed, not thrown. An exception ends the loop and leaves later
            // entries in place.
            e.printStackTrace();
        }
    }
}
