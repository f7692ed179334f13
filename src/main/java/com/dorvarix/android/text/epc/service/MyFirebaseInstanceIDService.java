/*
 * Saves a refreshed Firebase instance token in preferences and registers it with the push server.
 * onTokenRefresh reads the new token and sets a callback that only logs the server's reply. It
 * then calls sendRegistrationToServer, which fills the register URL template and runs
 * NotificationAsyncTask on the thread pool. The callback field must be assigned first, because the
 * task is built with it.
 */
package com.dorvarix.android.text.epc.service;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dorvarix.android.text.epc.base.NotificationAsyncTask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.SystemUtils;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    NotificationAsyncTask.NotificationAsyncCallback notificationAsyncCallback;
    private String url;


    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        notificationAsyncCallback = new NotificationAsyncTask.NotificationAsyncCallback() {
            @Override
            public void notificationResponse(String response) {
                Log.d(TAG, "notification response = " + response);
            }
        };

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        PreferencesUtils.getInstance(this).setNotificationId(token);
        url = "http://api.example/epcapp-app/text-api-epc/push/register?deviceId=DEVICEID&notificationId=TOKEN&userId=USERID&plus-app-id=APPID";
        // String.replace swaps every occurrence of a placeholder; the user id placeholder is
        // replaced with an empty value.
        url = url.replace("DEVICEID", SystemUtils.getUUID(this));
        url = url.replace("TOKEN", token);
        url = url.replace("USERID","");
        url = url.replace("APPID","1003");
        Log.d("test","notification url = "+url);
        new NotificationAsyncTask(notificationAsyncCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
