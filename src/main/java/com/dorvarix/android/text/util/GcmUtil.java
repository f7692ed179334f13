/*
 * Obtains a push-registration ID for the app from Google Cloud Messaging, using the project ID
 * stored in the app's string resources. getDeviceId registers synchronously; if that throws an
 * IOException, it logs the error and sends the older intent-based registration request instead,
 * whose reply is not returned here. The PendingIntent attached to that request is kept in a
 * class-wide field so cancelRegCallbackIntent can revoke it later.
 */
package com.dorvarix.android.text.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvarix.android.flip.R;

import java.io.IOException;

/**
 * Utility to get the Device ID.
 *
 */
public class GcmUtil {
    
    private static final String TAG = "GcmUtil";
    
    /**
     * Created on the first getInstance call and then reused, so it keeps the Context from that
     * first call and ignores the Context passed later.
     */
    private static GcmUtil gcmUtil = null;
    
    /**
     * Set by setRegCallbackIntent and cleared by cancelRegCallbackIntent; both are synchronized on
     * the class, so the set and the cancel never interleave.
     */
    private static PendingIntent regCallback; 
    
    private Context context;
    
    public GcmUtil(Context c) {
        this.context = c;
    }
    
    /**
     * Get singleton object.
     */
    public synchronized static GcmUtil getInstance(Context c) {
        if (null == gcmUtil) {
            gcmUtil = new GcmUtil(c);
        }
        
        return gcmUtil;
    }
    
    /**
     * Get Device ID, or null when the registration fails.
     */
    public String getDeviceId() {
        
        String deviceId = null;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        
        try {
            // Blocks for a network round trip, so callers should run this off the main thread.
            deviceId = gcm.register(context.getResources().getString(R.string.gcm_project_id));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // The fallback only sends a request, so deviceId stays null on this path even if that
            // registration later succeeds.
            oldSchoolRegister();
        }
        
        return deviceId;
    }
    
    /**
     * register the push service to the GCM server by the old-school way.
     */
    private void oldSchoolRegister() {
        Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Restricts delivery to the Google services package that handles this action.
        regIntent.setPackage("com.google.android.gsf");
          
          //The Intent includes a PendingIntent so that the registration service can associate the response with this application.
        setRegCallbackIntent(context, regIntent);
          
          //setup for the sender parameter by specifying the project ID that registers to GCM.
        regIntent.putExtra("sender", context.getResources().getString(R.string.gcm_project_id));
          
          //invoke GCM via a regular Android startService() call.
        context.startService(regIntent);
    }
    
    private synchronized static void setRegCallbackIntent(Context c, Intent regIntent) {
        // Each call overwrites the stored reference, so only the most recent callback can be
        // cancelled through this class.
        regCallback = PendingIntent.getBroadcast(c, 0, new Intent(), 0);
        regIntent.putExtra("app", regCallback);
    }
    
    public synchronized static void cancelRegCallbackIntent() {
        // The null check makes repeated calls, or a call made before any fallback registration, do
        // nothing.
        if (null != regCallback) {
            regCallback.cancel();
            regCallback = null;
        }
    }
}
