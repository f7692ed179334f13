package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for GoogleCloudMessaging of play-services-gcm, which is not served. Written from its
 * caller (util/GcmUtil): push registration through Google's servers can't be had here, so
 * register always fails with an IOException, and the caller takes its fallback path.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // Unlike play-services-gcm, which returns a registration ID from Google's servers, this
        // stub never registers and always throws.
        throw new IOException("GCM registration service not available");
    }
}
