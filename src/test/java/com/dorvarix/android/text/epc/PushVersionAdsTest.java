/*
 * Robolectric tests that drive the app through AppHost for push messages, token registration, the
 * version check, the interstitial screen and the home ad slot. push() turns alternating key/value
 * strings into a RemoteMessage and hands it to a fresh messaging service. It then reads back every
 * notification the shadow NotificationManager holds, so counts add up across calls within one
 * test. The version and interstitial tests use AppHost's clock (settle) to cross the app's timing
 * thresholds. Preferences are shared with the app through one singleton, so every test that
 * changes one restores it in a finally block.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.InterstitialADActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.service.MyFirebaseMessagingService;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Push messages and tokens, the version check, the interstitial and the ad slots. */
@RunWith(AppTestRunner.class)
public class PushVersionAdsTest {

    /**
     * Launches with no intent, runs the app for 1.5 s and follows the activity it started. If that
     * screen has a close button, the button is clicked and the next started activity is followed
     * instead, so callers always get the screen behind it.
     */
    private static Activity main() {
        AppHost.launch(null);
        AppHost.settle(1500);
        Activity next = AppHost.follow();
        if (next.findViewById(R.id.close_button) != null) {
            next.findViewById(R.id.close_button).performClick();
            AppHost.settle(1500);
            next = AppHost.follow();
        }
        return next;
    }

    /**
     * This is the same application-wide instance the app reads, so values set here reach the code
     * under test and persist into later tests unless restored.
     */
    private static PreferencesUtils prefs() {
        return PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Delivers a data message as FCM does; returns the notifications posted so far. */
    private static List<Notification> push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments are consumed in pairs, key then value, so callers pass an even count; an odd
        // count would read one past the end for the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A new service is built and created for every message, so nothing carries over in the
        // service object between deliveries.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow returns all notifications posted so far in the test, not only this message's,
        // which is why later checks compare running totals.
        return shadowOf(nm).getAllNotifications();
    }

    /** The ad view in row 3 of the home list (the first segment's slot), or null. */
    private static PublisherAdView homeSlot(Activity main) {
        // Row 3 is scrolled into view first because findViewByPosition returns null for rows that
        // are not laid out. The result is null when the row is missing or has no children, which
        // is how simple mode is detected below.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.homelist_recycle_view);
        list.scrollToPosition(3);
        AppHost.settle(300);
        View row = list.getLayoutManager().findViewByPosition(3);
        return row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0
                ? (PublisherAdView) ((ViewGroup) row).getChildAt(0) : null;
    }

    @Test
    public void aPushPostsItsNotificationWhoseTapOpensTheArticle() {
        List<Notification> posted = push("title", "港鐵新線", "message", "下月通車", "articleId", "2000003",
                "createTimes", "1700000000", "isSilent", "true");
        // Exactly one notification is posted even though the message sets isSilent to true.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("港鐵新線", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("下月通車", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        AppHost.server();
        AppHost.network(true);
        // The PendingIntent's wrapped intent is started directly to stand in for the tap; it goes
        // through MainActivity, which in turn starts ArticleActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class, AppHost.start(tap).getClass());
        Intent article = AppHost.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The article arrives as a serializable list of maps, and the first entry carries the
        // pushed articleId.
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) article.getSerializableExtra("arraylist")).get(0);
        assertEquals("2000003", entry.get("articleId"));
        assertTrue(article.getBooleanExtra("notificationPush", false));
    }

    @Test
    public void aPushWithoutIsSilentStillShowsItsTextAndNoneIsPostedWhenPushIsOff() {
        // Without isSilent, the notification still gets its title, a small icon and a tap intent.
        Notification n = push("title", "歐洲央行", "message", "維持利率不變").get(0);
        assertEquals("歐洲央行", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getSmallIcon());
        assertNotNull(n.contentIntent);
        // a message without data posts nothing
        assertEquals(1, push().size());

        // The old value is kept so the finally block can restore it even when the assertion fails.
        String before = prefs().getPushNotification();
        prefs().setPushNotification(RuntimeEnvironment.getApplication().getString(R.string.disable));
        try {
            // The count stays at 1, the total from the first push, so nothing new is posted while
            // push is disabled.
            assertEquals(1, push("title", "t", "message", "m", "isSilent", "false").size());
        } finally {
            prefs().setPushNotification(before);
        }
    }

    @Test
    public void aNewTokenIsRegisteredAtTheServerAndKept() {
        String before = prefs().getNotificationId();
        // Registration runs in the background, so the count is snapshotted here and polled below
        // for up to 20 × 200 ms = 4 s until it changes.
        int registrations = AppHost.server().pushRegistrationCount();
        try {
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
            for (int i = 0; i < 20 && AppHost.server().pushRegistrationCount() == registrations; i++) {
                AppHost.settle(200);
            }
            List<Map<String, String>> all = AppHost.server().pushRegistrations();
            // The newest registration is the last entry.
            Map<String, String> sent = all.get(all.size() - 1);
            assertEquals("fcm-token-1", sent.get("notificationId"));
            assertEquals(SystemUtils.getUUID(RuntimeEnvironment.getApplication()), sent.get("deviceId"));
            assertEquals("1003", sent.get("plus-app-id"));
            assertEquals("fcm-token-1", prefs().getNotificationId());
        } finally {
            prefs().setNotificationId(before);
        }
    }

    @Test
    public void aCurrentVersionGetsNoDialogAndAnOutdatedOneOnReturnGetsTheForceUpdate() {
        Activity main = main();
        assertNull(main.getFragmentManager().findFragmentByTag("forceUpdate"));

        ActivityController<? extends Activity> controller = AppHost.controller(main);
        // Leaving and waiting longer than MAX_ACTIVITY_TRANSITION_TIME_MS makes the resume count
        // as a return from the background, which is when the version is checked.
        controller.userLeaving().pause().stop();
        AppHost.settle(EpcApp.MAX_ACTIVITY_TRANSITION_TIME_MS + 100);
        // The installed versionName is lowered before restart, so the check on resume sees an
        // outdated app.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "0.9";
        controller.restart().resume();
        AppHost.settle(1500);

        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("forceUpdate")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("發現新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("請更新至最新版本以繼續使用。", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so the user cannot get past it without updating.
        assertFalse(shadowOf(dialog).isCancelable());
        // rebuilt as the system does after a turn or a restore, from its class and arguments, it still leads to the store
        DialogFragment shown = (DialogFragment) main.getFragmentManager().findFragmentByTag("forceUpdate");
        // Fragment.instantiate keeps only the class name and arguments, which is all that survives
        // recreation. The positive button still works on the rebuilt dialog, so it needs no state
        // set outside its arguments.
        DialogFragment rebuilt = (DialogFragment) Fragment.instantiate(main, shown.getClass().getName(), shown.getArguments());
        rebuilt.show(main.getFragmentManager(), "rebuilt");
        AppHost.settle(300);
        dialog = (AlertDialog) rebuilt.getDialog();
        assertEquals("發現新版本", shadowOf(dialog).getTitle().toString());
        // The positive button starts an ACTION_VIEW intent for the store page of the app's
        // package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        Intent store = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dorvarix.ps.text", store.getDataString());
    }

    @Test
    public void theServedAdsFillTheHomeSlotTheInterstitialGoesOnWhenNoAdComesAndSimpleModeHidesSlots() {
        Activity main = main();
        // The home slot uses the first segment's fixed ad unit.
        assertEquals("/0000000/text_app/PS2_AppTx_Homepage_Fixed1", homeSlot(main).getAdUnitId());

        Activity interstitial = AppHost.start(new Intent(main, InterstitialADActivity.class));
        AppHost.settle(2000);
        // Two seconds without an ad start nothing, so the interstitial screen waits.
        assertNull(AppHost.nextStarted());
        // The private mInterstitialAd field is read by reflection so its listener can be driven
        // directly.
        PublisherInterstitialAd ad = ReflectionHelpers.getField(interstitial, "mInterstitialAd");
        // A load failure moves on to MainActivity with tabsReplace and finishes the interstitial.
        // A second failure starts nothing, so it moves on only once.
        ad.getAdListener().onAdFailedToLoad(3);
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("tabsReplace", false));
        assertTrue(interstitial.isFinishing());
        ad.getAdListener().onAdFailedToLoad(3);
        assertNull(AppHost.nextStarted());

        // an ad still shown when the ten-second fallback leaves: closing it starts nothing more
        interstitial = AppHost.start(new Intent(main, InterstitialADActivity.class));
        ad = ReflectionHelpers.getField(interstitial, "mInterstitialAd");
        // With the ad loaded, running 10.2 s passes the ten-second fallback, which still starts
        // MainActivity.
        ad.getAdListener().onAdLoaded();
        AppHost.settle(10200);
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        ad.getAdListener().onAdClosed();
        assertNull(AppHost.nextStarted());

        // Simple mode is enabled, the old main screen is finished and a new one is launched, so
        // the home list is rebuilt without the ad slot.
        String before = prefs().getSimpleMode();
        prefs().setSimpleMode(RuntimeEnvironment.getApplication().getString(R.string.enable));
        try {
            main.finish();
            assertNull(homeSlot(main()));
        } finally {
            prefs().setSimpleMode(before);
        }
    }
}
