package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for FirebaseInstanceIdService of firebase-iid, which is not served (the served
 * firebase-iid 19.0.0 and 20.0.1 have no such class). Written from its subclass
 * (MyFirebaseInstanceIDService): a started Service that calls onTokenRefresh each time it is
 * started, then stops itself. Not bound.
 */
public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the instance ID token may have changed; subclasses read the new token here.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This stub calls onTokenRefresh on every start. firebase-iid calls it only when the
        // instance ID token is refreshed.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
