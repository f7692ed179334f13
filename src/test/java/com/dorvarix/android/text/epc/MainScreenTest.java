/*
 * Drives the main screen through its navigation paths: tabs built from the served menu, drawer
 * rows and sub-menus, custom tabs, the footer and header buttons, the offline dialog and the exit
 * confirmation. The main screen is held under an ActivityController so that screens which start it
 * again can hand their intent to the running instance through deliver(), much as a singleTask
 * activity would receive it. Tab titles are read from the pager's adapter each time, so a sub-menu
 * that replaces the adapter's pages is seen at once. Helpers find views by exact text or drawer
 * title and fail with an AssertionError when no match exists.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Process;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.IndexActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.SearchFragment;
import com.dorvarix.android.text.epc.activity.SettingActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.android.text.epc.activity.WebActivity;
import com.dorvarix.android.text.epc.widget.OfflineDialogFragment;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainActivity from the start: tabs from the served menu, drawer, custom tabs, footer, header, offline dialog, exit. */
@RunWith(AppTestRunner.class)
public class MainScreenTest {

    /** Splash, guide, then the main screen, kept under a controller so new intents reach it as singleTask does. */
    @SuppressWarnings("unchecked")
    private static ActivityController<MainActivity> main() {
        // Wraps the activity from the shared start path, so newIntent can later be sent to this
        // same instance.
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppHost.controller(AppHost.mainScreen());
        AppHost.settle(500);
        return main;
    }

    /** The next started intent, which must be for MainActivity, delivered to the running one. */
    private static void deliver(ActivityController<MainActivity> main) {
        // The settle lets the click's posted work start the intent before the test takes it.
        AppHost.settle(300);
        Intent next = AppHost.nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent goes to the running activity rather than starting a second copy.
        main.newIntent(next);
        AppHost.settle(500);
    }

    private static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    private static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pager(main).getAdapter().getCount(); i++) {
            titles.add(pager(main).getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static String header(Activity main) {
        return ((TextView) main.findViewById(R.id.headerText)).getText().toString();
    }

    /**
     * findViewsWithText matches any view whose text contains the given text, ignoring case. The
     * loop then keeps only an exact match, and assumes every view it finds is a TextView.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static View drawerRow(Activity main, String title) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.settingMenuLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.drawer_listItem_text)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static AlertDialog offlineDialog(Activity main) {
        // The offline dialog is a framework DialogFragment added under the tag "dialog", so it is
        // looked up in the framework fragment manager, not the support one.
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void tabsFromTheServedMenuAndDrawerSubMenus() {
        MainActivity main = main().get();
        // The main menu has eleven tabs, and several of them share one list fragment type.
        assertEquals(Arrays.asList("首頁", "即時新聞", "報章‧周刊", "短片區", "投資", "中國", "TOPick", "地產站", "專家站", "十大排行", "活動"), titles(main));
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < pager(main).getAdapter().getCount(); i++) {
            types.add(((FragmentPagerAdapter) pager(main).getAdapter()).getItem(i).getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("HomePageFragment", "RealTimeListFragment", "HomeListFragment", "VideoFragment",
                "HomeListFragment", "HomeListFragment", "HomeListFragment", "HomeListFragment", "HomeListFragment",
                "Top20Fragment", "WebViewFragment"), types);
        withText(main.findViewById(R.id.tabs), "活動").performClick();
        AppHost.settle(500);
        // Index 10 is the last tab, whose page shows a web view.
        assertEquals(10, pager(main).getCurrentItem());
        assertTrue(AppHost.visibleTexts(main).contains("web: http://app.newsreader.example/epcapp-app/web/event.html"));

        main.findViewById(R.id.content_hamburger).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuLayout).getVisibility());
        drawerRow(main, "即時新聞").performClick();
        AppHost.settle(500);
        // A drawer row replaces the tabs with that section's sub-menu, sets the header and closes
        // the drawer.
        assertEquals(Arrays.asList("即時新聞", "即時分析", "即時國際", "即時地產"), titles(main));
        assertEquals("即時新聞", header(main));
        assertEquals(View.GONE, main.findViewById(R.id.menuLayout).getVisibility());

        View paper = drawerRow(main, "報章‧周刊");
        // The arrow only expands the row's sub-items; tapping a sub-item gives ten tabs with the
        // third one selected.
        paper.findViewById(R.id.drawer_listItem_right_arrow).performClick();
        assertEquals(View.VISIBLE, paper.findViewById(R.id.subItem).getVisibility());
        withText(paper, "金融").performClick();
        AppHost.settle(500);
        assertEquals(10, titles(main).size());
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals("報章‧周刊", header(main));
    }

    @Test
    public void customTabsOpenTheWebPageOrTheirTab() {
        ActivityController<MainActivity> main = main();
        withText(main.get().findViewById(R.id.custom_tab_layout), "活動").performClick();
        // A custom tab tied to a web page starts a separate web screen, and its back button
        // finishes that screen.
        Intent web = AppHost.nextStarted();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Activity page = AppHost.start(web);
        assertTrue(AppHost.visibleTexts(page).contains("web: http://app.newsreader.example/epcapp-app/web/event.html"));
        page.findViewById(R.id.header_back).performClick();
        assertTrue(page.isFinishing());

        withText(main.get().findViewById(R.id.custom_tab_layout), "即時").performClick();
        // A custom tab tied to a section starts the main screen again, which restores the full tab
        // list with the second tab selected.
        deliver(main);
        assertEquals(11, titles(main.get()).size());
        assertEquals(1, pager(main.get()).getCurrentItem());
    }

    @Test
    public void footerAndHeaderShortcuts() {
        ActivityController<MainActivity> main = main();
        main.get().findViewById(R.id.foot_notification).performClick();
        AppHost.settle(500);
        assertEquals(Arrays.asList("地產新聞", "樓市分析"), titles(main.get()));
        assertEquals("地產新聞", header(main.get()));

        // The footer of another screen reaches the running main screen: search, or a section's sub-menu.
        Intent quote = new Intent(main.get(), StockActivity.class).putExtra("code", "00700").putExtra("menuHeader", false);
        Activity stock = AppHost.start(quote);
        stock.findViewById(R.id.foot_search).performClick();
        deliver(main);
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof SearchFragment);
        assertEquals("搜尋", header(main.get()));
        stock.findViewById(R.id.foot_login).performClick();
        deliver(main);
        assertEquals(Arrays.asList("短片區", "三分鐘市評", "財金熱點", "新盤消息"), titles(main.get()));
        // The header text can differ from the first tab title of the sub-menu.
        assertEquals("視頻新聞", header(main.get()));

        main.get().findViewById(R.id.index).performClick();
        assertEquals(IndexActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        main.get().findViewById(R.id.header_right_button).performClick();
        assertEquals(SettingActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineDialogRetriesAndReadsThePaperOffline() {
        ActivityController<MainActivity> main = main();
        AppHost.network(false);
        main.get().findViewById(R.id.content_hamburger).performClick();
        drawerRow(main.get(), "投資").performClick();
        AppHost.settle(300);
        AlertDialog dialog = offlineDialog(main.get());
        assertEquals(main.get().getString(R.string.no_network_title), shadowOf(dialog).getMessage().toString());
        // Retry looks the dialog up again by the same tag. It must be a new, showing dialog, and
        // the tabs stay unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        AlertDialog again = offlineDialog(main.get());
        assertTrue(again != dialog && again.isShowing());
        assertEquals(11, titles(main.get()).size());

        // rebuilt as the system does after a turn or a restore, the dialog has no click to repeat: its
        // retry only closes it, and its offline read works on the screen now showing it
        DialogFragment rebuilt = (DialogFragment) Fragment.instantiate(main.get(), OfflineDialogFragment.class.getName(), null);
        rebuilt.show(main.get().getFragmentManager(), "rebuilt");
        AppHost.settle(300);
        ((AlertDialog) rebuilt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertFalse(rebuilt.isAdded());
        rebuilt = (DialogFragment) Fragment.instantiate(main.get(), OfflineDialogFragment.class.getName(), null);
        rebuilt.show(main.get().getFragmentManager(), "rebuilt");
        AppHost.settle(300);
        again = (AlertDialog) rebuilt.getDialog();
        // The negative button starts MainActivity, which opens the paper section, whose first tab
        // is the overview.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        deliver(main);
        assertEquals("報章總覽", titles(main.get()).get(0));
        assertEquals(10, titles(main.get()).size());
        assertEquals("報章‧周刊", header(main.get()));
    }

    @Test
    public void backGoesHomeThenConfirmedExitCancelsNotificationsAndEndsTheApp() {
        MainActivity main = main().get();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted so the exit path can be shown to cancel everything, including
        // this one.
        notifications.notify(7, new Notification());
        main.findViewById(R.id.content_hamburger).performClick();
        drawerRow(main, "即時新聞").performClick();
        AppHost.settle(500);
        // The first Back leaves the sub-menu for the full tab list and shows no exit dialog.
        main.onBackPressed();
        AppHost.settle(500);
        assertEquals(11, titles(main).size());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);

        main.onBackPressed();
        android.support.v7.app.AlertDialog exit = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Declining the exit leaves the screen running; the next Back asks again.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(300);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(300);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(main.isFinishing());
        // Confirming the exit cancels all notifications, finishes the screen and kills the app's
        // own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
