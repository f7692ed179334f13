/*
 * Drives the settings screens while controlling activity lifecycles by hand. open() taps a view,
 * starts the intent that tap produced and, unless AppHost already does it, pauses and stops the
 * screen underneath; back() restores that screen in Android's order. The front field tracks which
 * screen AppHost will pause itself. Popup and history checks poll with waitFor, because server
 * answers arrive on background threads. requests() reduces request-log lines to "start-end" ranges
 * so that paging can be checked.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.DiagnosticTestActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Settings screens, the in-app notification popup on return, today-not-show and the history. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

    /**
     * Pages of in-app notifications are expected at this base plus the id and ".html".
     */
    private static final String PAGE = "http://textapp.example/epcapp-app/inapp/";
    /**
     * The pattern must match a whole log line, because String.matches is used. The dots and
     * question mark are escaped, and the trailing ".*" covers the rest of the line after the
     * space.
     */
    private static final String POPUP = "GET https://app\\.example/.*/push/getInAppNotificationByRange\\?"
            + ".*&start=1&end=1&userId=&showReadData=false .*";
    /** The activity AppHost last started, the one it pauses when it starts the next. */
    private static Activity front;

    private static Activity main() {
        front = AppHost.mainScreen();
        return front;
    }

    /** Taps a view and follows the screen it starts; the tapped screen is paused and stopped under it. */
    private static Activity open(Activity from, int view) {
        from.findViewById(view).performClick();
        Intent next = AppHost.nextStarted();
        // When from is the front screen, AppHost pauses it itself when starting the next one.
        // Otherwise the test pauses it before the start and stops it afterwards, the order Android
        // uses when one screen covers another.
        boolean mine = from != front;
        if (mine) {
            AppHost.controller(from).pause();
        }
        front = AppHost.start(next);
        if (mine) {
            AppHost.controller(from).stop();
        }
        return front;
    }

    /** The back arrow (or another closing button): the screen finishes and the one under it comes back. */
    private static void back(Activity from, int button, Activity to) {
        from.findViewById(button).performClick();
        // The closing button must finish the screen; the lifecycle below then runs pause on it,
        // restart and resume on the one underneath, and finally stop and destroy.
        assertTrue(from.isFinishing());
        AppHost.controller(from).pause();
        AppHost.controller(to).restart().resume();
        AppHost.controller(from).stop().destroy();
        AppHost.settle(300);
    }

    /**
     * Going back and opening the row again rebuilds the sub-screen, so it has to show what was
     * stored.
     */
    private static Activity reopen(Activity sub, Activity settings, int row) {
        back(sub, R.id.header_back, settings);
        return open(settings, row);
    }

    private static boolean checked(Activity a, int id) {
        return ((Checkable) a.findViewById(id)).isChecked();
    }

    private static void leaveAndReturn(Activity a) {
        ActivityController<? extends Activity> controller = AppHost.controller(a);
        controller.userLeaving().pause().stop();
        // Waiting longer than MAX_ACTIVITY_TRANSITION_TIME_MS makes the resume count as a return
        // from the background, which is when the popup is fetched.
        AppHost.settle(EpcApp.MAX_ACTIVITY_TRANSITION_TIME_MS + 100);
        controller.restart().resume();
        AppHost.settle(1500);
    }

    /** Runs the app until the condition holds: background answers take real time (20 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each step runs the app for 50 ms and then sleeps 50 ms
        // so background threads can progress. The final assert fails with no message if the
        // condition never held.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppHost.settle(50);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog popup(Activity a) {
        DialogFragment f = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("InAppNotification");
        // Returns null when the fragment is absent, has no dialog yet or has been dismissed.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    private static String popupPage(Activity a) {
        Dialog popup = popup(a);
        return popup == null ? null : shadowOf((WebView) popup.findViewById(R.id.inAppUrl)).getLastLoadedUrl();
    }

    /** Waits for the popup of that notification, then for its read mark on the server. */
    private static void waitForPopup(Activity a, String id) throws InterruptedException {
        // The page is awaited first and the read mark second, because the mark reaches the server
        // after the popup shows.
        waitFor(() -> (PAGE + id + ".html").equals(popupPage(a)));
        waitFor(() -> AppHost.server().readNotificationIds().contains(id));
    }

    private static List<String> requests(String part) {
        List<String> found = new ArrayList<String>();
        for (String line : AppHost.server().requestLog()) {
            // part is used inside a regex, so callers can pass a pattern such as POPUP. Lines
            // without start and end are added unchanged.
            if (line.matches(".*" + part + ".*")) {
                // A log line with start=6&end=10 becomes "6-10".
                found.add(line.replaceAll(".*&start=(\\d+)&end=(\\d+).*", "$1-$2"));
            }
        }
        return found;
    }

    @Test
    public void eachSettingIsStoredForItsReadersAndShownWhenReopened() {
        Activity main = main();
        Activity settings = open(main, R.id.header_right_button);
        PreferencesUtils prefs = PreferencesUtils.getInstance(settings);

        Activity sub = open(settings, R.id.text_size);
        // The default size is 100. Progress 13 gives a zoom of 130, that is, progress × 10, and
        // the stored size is 130.
        assertEquals(100, prefs.getArticleTextSize());
        ((DiscreteSeekBar) sub.findViewById(R.id.textSizeSeek)).setProgress(13);
        assertEquals(130, ((WebView) sub.findViewById(R.id.textSizePreview)).getSettings().getTextZoom());
        sub = reopen(sub, settings, R.id.text_size);
        assertEquals(13, ((DiscreteSeekBar) sub.findViewById(R.id.textSizeSeek)).getProgress());
        assertEquals(130, prefs.getArticleTextSize());

        sub = reopen(sub, settings, R.id.change_simple_mode);
        sub.findViewById(R.id.simple_mode).performClick();
        // The stored value is the displayed string, not a boolean.
        assertEquals("開啟", prefs.getSimpleMode());
        sub = reopen(sub, settings, R.id.change_simple_mode);
        assertTrue(checked(sub, R.id.simple_mode));

        sub = reopen(sub, settings, R.id.change_up_down_color);
        sub.findViewById(R.id.redUp).performClick();
        assertEquals("Up Red Down Green", prefs.getUpDownColor());
        sub = reopen(sub, settings, R.id.change_up_down_color);
        // After reopening, the option's mark view shows the expected text, taken from the stored
        // value.
        assertEquals("\ue902", ((TextView) sub.findViewById(R.id.red_up)).getText().toString());

        sub = reopen(sub, settings, R.id.limit_content_download);
        sub.findViewById(R.id.wifi).performClick();
        assertEquals("WIFI only", prefs.getLimitDownload());
        sub = reopen(sub, settings, R.id.limit_content_download);
        assertEquals("\ue902", ((TextView) sub.findViewById(R.id.wifiOnly)).getText().toString());

        sub = reopen(sub, settings, R.id.push_notification);
        // Push is on by default, and one click turns it off.
        assertTrue(checked(sub, R.id.push));
        sub.findViewById(R.id.push).performClick();
        assertEquals("關閉", prefs.getPushNotification());
        sub = reopen(sub, settings, R.id.push_notification);
        assertFalse(checked(sub, R.id.push));

        sub = reopen(sub, settings, R.id.control_index_bar);
        sub.findViewById(R.id.index_bar).performClick();
        back(sub, R.id.header_back, settings);

        settings.findViewById(R.id.terms_and_conditions).performClick();
        // Terms open as a view intent on a web address.
        assertEquals("http://www.newsportal.example/eti/info/subscriptionTandC", AppHost.nextStarted().getDataString());
        settings.findViewById(R.id.contact_us).performClick();
        assertEquals(DiagnosticTestActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        back(open(settings, R.id.user_guide), R.id.close_button, settings);
        // Closing the user guide starts nothing.
        assertNull(AppHost.nextStarted());
        back(settings, R.id.header_back, main);
        // Back on the main screen, the index bar is visible after the setting was toggled.
        assertEquals(View.VISIBLE, main.findViewById(R.id.index).getVisibility());
    }

    @Test
    public void onReturnThePopupShowsTheNewestUnreadNotificationAndMarksItRead() throws Exception {
        // Read marks are cleared so that both of the newest notifications are unread. The request
        // count is snapshotted so only this test's requests are counted.
        AppHost.server().clearReadNotifications();
        int asked = requests(POPUP).size();
        Activity main = main();
        waitForPopup(main, "107");
        leaveAndReturn(main);
        waitForPopup(main, "106");
        // Each start shows the newest unread notification and marks it read, so 107 comes first
        // and 106 second, with exactly one range request each time.
        assertEquals("[107, 106]", AppHost.server().readNotificationIds().toString());
        assertEquals(asked + 2, requests(POPUP).size());
    }

    @Test
    public void todayNotShowKeepsThePopupAwayUntilSwitchedOff() throws Exception {
        AppHost.server().clearReadNotifications();
        Activity main = main();
        waitForPopup(main, "107");
        Dialog popup = popup(main);
        popup.findViewById(R.id.todayNotShowCheck).performClick();
        popup.findViewById(R.id.close).performClick();
        AppHost.settle(300);
        int asked = requests("getInAppNotificationByRange").size();
        leaveAndReturn(main);
        assertNull(popup(main));
        // With today-not-show checked, the return shows no popup and sends no request at all.
        assertEquals(asked, requests("getInAppNotificationByRange").size());

        // The settings row reflects the stored choice. Unchecking it and returning brings the
        // popup back with 106, because 107 is already read.
        Activity today = open(open(main, R.id.header_right_button), R.id.today_not_show);
        assertTrue(checked(today, R.id.today_not_show));
        today.findViewById(R.id.today_not_show).performClick();
        leaveAndReturn(today);
        waitForPopup(today, "106");
    }

    @Test
    public void historyPagesByFiveOnScrollRefreshesFromTheTopAndARowOpensAndMarksRead() throws Exception {
        Activity settings = open(main(), R.id.header_right_button);
        int before = requests("showReadData=true").size();
        Activity history = open(settings, R.id.in_app_history);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.inapp_recycle_view);
        // The first load fetches two pages of 5 (1-5, 6-10). A scroll adds 11-15, raising the
        // count to 14. A further scroll asks for 16-20 and the count stays at 14.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollBy(0, 5000);
        AppHost.settle(500);

        // The private mListener field is read by reflection so the refresh runs without a swipe
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(history.findViewById(R.id.laySwipe))).onRefresh();
        // Refreshing starts again from the top and reloads 1-5 and 6-10, as the request list below
        // shows.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(history.getString(R.string.updateSucess), ShadowToast.getTextOfLatestToast());
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        List<String> asked = requests("showReadData=true");
        assertEquals("[1-5, 6-10, 11-15, 16-20, 1-5, 6-10, 11-15]", asked.subList(before, asked.size()).toString());

        list.scrollToPosition(0);
        AppHost.settle(300);
        // The mark count is snapshotted so that get(marks) below is the first mark added by this
        // tap.
        int marks = AppHost.server().readMarkCount();
        // Row 1 is notification 106; tapping it opens its popup and marks it read.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> (PAGE + "106.html").equals(popupPage(history)) && AppHost.server().readMarkCount() > marks);
        assertEquals("106", AppHost.server().readMarks().get(marks));

        // a link no app can open is passed over; a rebuilt popup shows the same page again
        WebView page = (WebView) popup(history).findViewById(R.id.inAppUrl);
        // A touch is sent before the link check. checkActivities(true) makes the shadow
        // application refuse intents that no activity resolves, so true from
        // shouldOverrideUrlLoading shows the WebView does not load the link.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nothing-opens://this"));
        // rebuilt as the system does after a turn or a restore, from its class and arguments
        FragmentManager fm = ((FragmentActivity) history).getSupportFragmentManager();
        Fragment shown = fm.findFragmentByTag("InAppNotification");
        // Rebuilt only from its class name and arguments, the popup still loads the same page, so
        // the page comes from its arguments.
        DialogFragment rebuilt = (DialogFragment) Fragment.instantiate(history, shown.getClass().getName(), shown.getArguments());
        rebuilt.show(fm, "rebuilt");
        AppHost.settle(300);
        assertEquals(PAGE + "106.html", shadowOf((WebView) rebuilt.getDialog().findViewById(R.id.inAppUrl)).getLastLoadedUrl());
    }
}
