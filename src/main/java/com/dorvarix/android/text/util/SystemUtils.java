/*
 * Reads the installed app's version name from the PackageManager and keeps one random device id in
 * the app's preferences through PreferencesUtils.
 */
package com.dorvarix.android.text.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorvarix.android.text.epc.util.PreferencesUtils;

import java.util.UUID;

/**
 * App version and device identity.
 */
public class SystemUtils {

    private static final String TAG = "SystemUtils";

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        // Passing 0 as flags asks for the basic package information only.
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
            return "";
        }
    }

    /**
     * A random UUID made on the first call and kept in the preferences as the device id, so every
     * later call, in this and later runs, returns the same value until the app data is cleared.
     */
    public static synchronized String getUUID(Context context) {
        // The method is synchronized, so two threads calling at once cannot store two different
        // ids.
        PreferencesUtils preferencesUtils = PreferencesUtils.getInstance(context);
        String uuid = preferencesUtils.getDeviceId();
        // A null or empty stored id both count as missing.
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            preferencesUtils.setDeviceId(uuid);
        }
        return uuid;
    }
}
