/*
 * Tests app-wide behaviour carried by the application class and base screens, starting from the
 * main screen that AppHost.mainScreen brings up. Request counts come from the local server's
 * request log, so a test can see whether a screen fetched again. The background test drives the
 * activity controller through leaving and returning while AppHost.settle moves time forward. The
 * endless-scroll test builds its own list of fixed-height rows to measure the scroll listener.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.base.EndlessRecyclerViewScrollListener;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The rules the app's own base classes carry, through the screens that rest on them. */
@RunWith(AppTestRunner.class)
public class AppCoreTest {

    private static MainActivity main() {
        return (MainActivity) AppHost.mainScreen();
    }

    /**
     * Counts the log lines that contain part; it is used as a before-and-after figure, not an
     * absolute one.
     */
    private static int requests(String part) {
        int n = 0;
        for (String line : AppHost.server().requestLog()) {
            if (line.contains(part)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void leavingTheAppSetsTheReturnChecksAndALongStayReloadsTheHomeTab() {
        MainActivity main = main();
        EpcApp app = (EpcApp) main.getApplication();
        assertFalse(app.getCheckAppIn());
        int home = requests("home-list");
        ActivityController<? extends Activity> controller = AppHost.controller(main);
        // userLeaving, pause and stop come in the order a press of Home delivers them.
        controller.userLeaving().pause().stop();
        // Waiting 100 ms past the transition limit counts as a real exit rather than a move
        // between screens, and that sets all three return checks.
        AppHost.settle(EpcApp.MAX_ACTIVITY_TRANSITION_TIME_MS + 100);
        assertEquals("true true true", app.getCheckAppIn() + " " + app.getShowInAppNotification() + " " + app.getCheckForceUpdate());
        assertFalse(app.needToRestartApp);
        // A further wait of the full background limit marks the app for a restart.
        AppHost.settle(EpcApp.MAX_WAIT_IN_BACKGROUND_TIME_MS);
        assertTrue(app.needToRestartApp);

        controller.restart().resume();
        AppHost.settle(1500);
        assertFalse(app.needToRestartApp);
        // Returning after that clears the flag and fetches the home list again, so the count rises
        // above the earlier figure.
        assertTrue(requests("home-list") > home);
    }

    @Test
    public void aTabDoesItsVisibleWorkOnlyWhenShown() {
        MainActivity main = main();
        AppHost.network(false);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Dialogs already showing are the baseline; the first tab being on screen while offline
        // must add none.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.settle(500);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Only moving to the second tab triggers that tab's work, which shows the no-network
        // alert.
        pager.setCurrentItem(1);
        AppHost.settle(500);
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_network_title), shadowOf(offline).getMessage().toString());
    }

    @Test
    public void theDeviceIdIsMadeOnceAndKept() {
        String first = SystemUtils.getUUID(RuntimeEnvironment.getApplication());
        // 36 characters is the hyphenated UUID form; the second call must return the stored value,
        // not a new one.
        assertEquals(36, first.length());
        assertEquals(first, SystemUtils.getUUID(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void endlessScrollAsksOncePerPageNearTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            rows.add("row " + i);
        }
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(parent.getContext());
                // Each row is 100 px, so the 20 rows span 2000 px against an 800 px viewport,
                // giving a largest scroll offset of 1200.
                row.setHeight(100);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setAdapter(adapter);
        final List<String> asked = new ArrayList<String>();
        list.addOnScrollListener(new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                asked.add(page + "/" + totalItemsCount);
            }
        });
        activity.setContentView(list, new FrameLayout.LayoutParams(480, 800));
        list.layout(0, 0, 480, 800);

        // At offset 500, rows 5 to 12 are visible and no load is asked for yet.
        list.scrollBy(0, 500);
        assertTrue(asked.isEmpty());
        list.scrollBy(0, 800);
        // These scrolls reach the end of the 20 rows and give exactly one call, for page 1 with 20
        // items.
        list.scrollBy(0, 100);
        assertEquals("[1/20]", asked.toString());
        for (int i = 20; i < 40; i++) {
            rows.add("row " + i);
        }
        adapter.notifyDataSetChanged();
        list.layout(0, 0, 480, 800);
        // With 40 rows the end is now at 4000 px, so a small scroll asks for nothing; the 2000 px
        // scroll reaches the new end and asks for page 2 once.
        list.scrollBy(0, 10);
        assertEquals("[1/20]", asked.toString());
        list.scrollBy(0, 2000);
        assertEquals("[1/20, 2/40]", asked.toString());
    }
}
