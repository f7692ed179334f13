/*
 * Removes a posted notification by its id through the system NotificationManager; an id with no
 * matching notification has no effect.
 */
package com.dorvarix.android.text.util;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {
    
    public static void removeNotification(int id, Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }
}
