/*
 * Gives older callers ConnectivityUtil's connection check under the name isInternetConnected.
 */
package com.dorvarix.android.text.util;

import android.content.Context;

import com.dorvarix.android.text.epc.util.ConnectivityUtil;

/**
 * The same check as ConnectivityUtil.isConnected, under the name the older code uses.
 */
public class NetworkStateUtils {

    public static boolean isInternetConnected(Context context) {
        return ConnectivityUtil.isConnected(context);
    }
}
