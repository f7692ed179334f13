/*
 * Turns incoming FCM data payloads into status-bar notifications that open MainActivity, and
 * registers new tokens with the push server. onMessageReceived logs the message and hands the data
 * map to sendNotification. sendNotification checks the push preference, builds the launch intent,
 * picks a silent or a sound-and-vibrate style, makes sure the channel exists on Android O and
 * later, and posts the notification under a random id. onNewToken sets a callback that only logs
 * the reply before sendRegistrationToServer builds the task with it.
 */
package com.dorvarix.android.text.epc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.base.NotificationAsyncTask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private static final String CHANNEL_ID = "channel_id";

    private PreferencesUtils preferencesUtils;

    private String url;
    NotificationAsyncTask.NotificationAsyncCallback notificationAsyncCallback;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());


        }
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // The notification is built from the data payload, so a message without one posts none.
        if (remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage.getData());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * A notification is posted unless the stored push preference equals R.string.disable, compared
     * ignoring case. The keys title and message must be present, because toString is called on
     * them with no null check. articleId and createTimes are optional extras.
     */
    private void sendNotification(Map<String, String> msg) {
        preferencesUtils = PreferencesUtils.getInstance(this);
        if(!preferencesUtils.getPushNotification().equalsIgnoreCase(getResources().getString(R.string.disable))){
            Random rand = new Random();
            // The id is drawn from 1 to 10000. It serves as both the PendingIntent request code
            // and the notification id, so each notification normally gets its own intent. If the
            // same number is drawn again, the later notification replaces the earlier one.
            int notificationId = rand.nextInt(10000) + 1;
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP: if MainActivity is already in the task, the activities
            // above it are finished and the intent is delivered to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(msg.get("articleId")!=null) {
                intent.putExtra("articleId", msg.get("articleId").toString());
            }
            if(msg.get("createTimes")!=null) {
                intent.putExtra("createTimes", msg.get("createTimes").toString());
            }
            // This extra tells MainActivity that it was opened from a push notification.
            intent.putExtra("notificationPush", true);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Boolean isPhoto = false;
            // A thumbnail counts only if the key is present, is not empty and is not the literal
            // text "null".
            if(msg.get("thumbnailUrl")!=null && msg.get("thumbnailUrl").toString().equalsIgnoreCase("") == false && msg.get("thumbnailUrl").equalsIgnoreCase("null") == false) {
                isPhoto = true;
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            // The pattern waits 0 ms, then vibrates for 1500 ms.
            long[] vibratePattern = {0, 1500};


            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.txt_app);
            // Because the comparison is called on the literal, a missing isSilent key (null) falls
            // into the else branch. The silent branch sets no vibration and no sound.
            if("true".equalsIgnoreCase(msg.get("isSilent"))){
                notificationBuilder.setSmallIcon(R.drawable.status_bar_icon)
                        .setLargeIcon(bitmap)
                        .setContentTitle(msg.get("title").toString())
                        .setContentText(msg.get("message").toString())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.get("message").toString()))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }else{
                notificationBuilder.setSmallIcon(R.drawable.status_bar_icon)
                        .setContentTitle(msg.get("title").toString())
                        .setAutoCancel(true)
                        .setLargeIcon(bitmap)
                        .setContentText(msg.get("message").toString())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg.get("message").toString()))
                        .setVibrate(vibratePattern)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26. Creating a channel with an existing
            // CHANNEL_ID on each message updates that channel's name and description rather than
            // adding a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.channel_name);
                String description = getString(R.string.channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);

                notificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = notificationBuilder.build();
            int resID = this.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());

            notificationManager.notify(notificationId/*ID of notification*/, notification);
        }
    }






    /**
     * Formats the current time as 24-hour HH:mm, using the device's default time zone.
     */
    private static String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date resultdate = new Date(System.currentTimeMillis());
        String result = sdf.format(resultdate);
        return result;
    }
    @Override
    public void onNewToken(String s) {
        notificationAsyncCallback = new NotificationAsyncTask.NotificationAsyncCallback() {
            @Override
            public void notificationResponse(String response) {
                Log.d(TAG, "notification response = " + response);
            }
        };
        sendRegistrationToServer(s);
    }
    /**
     * Saves the token and fills the same register URL template as the instance-ID service, then
     * reads the push preference before starting NotificationAsyncTask on the thread pool.
     */
    private void sendRegistrationToServer(String token) {
        PreferencesUtils.getInstance(this).setNotificationId(token);
        url = "http://api.example/epcapp-app/text-api-epc/push/register?deviceId=DEVICEID&notificationId=TOKEN&userId=USERID&plus-app-id=APPID";
        url = url.replace("DEVICEID", SystemUtils.getUUID(this));
        url = url.replace("TOKEN", token);
        url = url.replace("USERID","");
        url = url.replace("APPID","1003");

        if(PreferencesUtils.getInstance(this).getPushNotification().equalsIgnoreCase(getResources().getString(R.string.disable))) {
            url = url.replace("ISRECEIVE", "false");
        }else{
            url = url.replace("ISRECEIVE", "true");
        }

        Log.d(TAG,"notification url = "+url);
        new NotificationAsyncTask(notificationAsyncCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

}
