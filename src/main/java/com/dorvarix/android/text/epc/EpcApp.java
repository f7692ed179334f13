/*
 * Holds the state the screens share across the process: four entry-check flags, the restart flag,
 * and two cancellable timers on one main-looper handler. Each start method first removes a pending
 * run of the same timer, so repeated starts restart the countdown instead of queuing several runs.
 * The class also forwards analytics to comScore and lists the ids of the app's notifications that
 * are still shown.
 */
package com.dorvarix.android.text.epc;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.comscore.Analytics;
import com.dorvarix.android.text.epc.base.LifecycleHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Application. It registers LifecycleHandler, so the activity counters that the screens
 * consult on stop are kept, and it holds the process-wide flags that tell a screen, on resume,
 * that the app has come back from the background.
 *
 * The activity-transition timer starts when the user leaves a screen (onUserLeaveHint) and is
 * stopped by the next screen's onResume. If it runs out while no activity of the app is visible,
 * the app has gone to the background, and the flags for the checks made on return are set. The
 * wait-in-background timer starts when a visible tab stops with the app in the background; if the
 * app stays away until it runs out, needToRestartApp tells the tab to reload its list when it
 * resumes. Both timers run on the main looper.
 */
public class EpcApp extends Application {

    private static final String TAG = "EpcApp";

    /**
     * Longer than a switch between two of the app's screens takes.
     */
    public static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * How long the app must stay in the background before the visible list reloads on return.
     */
    public static final long MAX_WAIT_IN_BACKGROUND_TIME_MS = 5 * 60 * 1000;

    /**
     * Set when the wait-in-background timer runs out; cleared when the timer is stopped on the
     * tab's next resume, after the tab has read it.
     */
    public volatile boolean needToRestartApp = false;

    // A cold start counts as coming into the app, so the checks made on entry run on the first
    // resume too. The version check is the exception: MainActivity.onCreate makes it itself.
    private boolean checkAppIn = true;
    private boolean checkForceUpdate = false;
    private boolean interstitialAdControll = true;
    private boolean showInAppNotification = true;

    /**
     * Created in onCreate, so the timer methods must not be called before the Application has been
     * created.
     */
    private Handler timerHandler;

    private final Runnable activityTransitionTimeout = new Runnable() {
        @Override
        public void run() {
            // The check happens when the timer fires, not when it started. If a screen of the app
            // became visible in the meantime without stopping the timer, nothing is set.
            if (!LifecycleHandler.isApplicationVisible()) {
                Log.d(TAG, "app stayed in the background");
                // All four entry flags are set together, so every check made on return runs again.
                setCheckAppIn(true);
                setCheckForceUpdate(true);
                setInterstitialAdControll(true);
                setShowInAppNotification(true);
            }
        }
    };

    private final Runnable waitInBackgroundTimeout = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "waited in the background, lists reload on return");
            // Only this runnable sets the flag; stopWaitInBackgroundTimer clears it.
            needToRestartApp = true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper explicitly, so the timer runnables run on the UI thread
        // whichever thread starts them.
        timerHandler = new Handler(Looper.getMainLooper());
        // Registered once for the whole process; from here on it sees every activity's lifecycle.
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    /**
     * Records a user action. The event is logged and handed to comScore as a hidden event with
     * the category, action and label as its labels.
     */
    public void trackEvent(Context context, String category, String action, String label) {
        Log.d(TAG, "event: " + category + " / " + action + " / " + label);
        // The three values become labels of one event. For example, ("home", "click", "banner")
        // gives category=home, action=click, label=banner.
        Map<String, String> labels = new HashMap<String, String>();
        labels.put("category", category);
        labels.put("action", action);
        labels.put("label", label);
        Analytics.notifyHiddenEvent(labels);
    }

    /**
     * Records a screen view. The screen is logged and handed to comScore as a view event named
     * after it.
     */
    public void trackSreen(Context context, String screenName) {
        Log.d(TAG, "screen: " + screenName);
        Map<String, String> labels = new HashMap<String, String>();
        labels.put("name", screenName);
        Analytics.notifyViewEvent(labels);
    }

    /**
     * Ids of the app's notifications still shown in the status bar. The system lists them from
     * Android 6.0 (API 23); before that the list is empty.
     */
    public List<Integer> getFlats() {
        List<Integer> flats = new ArrayList<Integer>();
        // NotificationManager.getActiveNotifications does not exist below M, so the call is
        // guarded by the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    // Only ids are kept, so an id posted with two different tags appears twice.
                    flats.add(notification.getId());
                }
            }
        }
        return flats;
    }

    public void startActivityTransitionTimer() {
        // Removing first means a second leave within two seconds restarts the countdown rather
        // than adding a second run.
        timerHandler.removeCallbacks(activityTransitionTimeout);
        timerHandler.postDelayed(activityTransitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        timerHandler.removeCallbacks(activityTransitionTimeout);
    }

    public void startWaitInBackgroundTimer() {
        timerHandler.removeCallbacks(waitInBackgroundTimeout);
        // As with the transition timer, a new start replaces the pending countdown, so the five
        // minutes count from the latest call.
        timerHandler.postDelayed(waitInBackgroundTimeout, MAX_WAIT_IN_BACKGROUND_TIME_MS);
    }

    public void stopWaitInBackgroundTimer() {
        timerHandler.removeCallbacks(waitInBackgroundTimeout);
        needToRestartApp = false;
    }

    public boolean getCheckAppIn() {
        return checkAppIn;
    }

    public void setCheckAppIn(boolean checkAppIn) {
        this.checkAppIn = checkAppIn;
    }

    public boolean getCheckForceUpdate() {
        return checkForceUpdate;
    }

    public void setCheckForceUpdate(boolean checkForceUpdate) {
        this.checkForceUpdate = checkForceUpdate;
    }

    public boolean getInterstitialAdControll() {
        return interstitialAdControll;
    }

    public void setInterstitialAdControll(boolean interstitialAdControll) {
        this.interstitialAdControll = interstitialAdControll;
    }

    public boolean getShowInAppNotification() {
        return showInAppNotification;
    }

    public void setShowInAppNotification(boolean showInAppNotification) {
        this.showInAppNotification = showInAppNotification;
    }
}
