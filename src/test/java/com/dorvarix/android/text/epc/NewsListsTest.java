/*
 * Robolectric tests of the home page, the newspaper section lists, real-time news and the issue
 * for a chosen date, run against the local server. Each test starts the main screen through
 * main(), which also records how long the server log already is, so requests() sees only the URLs
 * asked for during that test. Tests move between tabs through the pager, read the bound rows, and
 * compare them with the JSON the server returns for the same URLs, fetched directly by served().
 * Shared state that a test changes, such as the server config, the simple-mode preference and the
 * proxy port, is put back afterwards or in a finally block.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.adapter.HomePageRecycleAdapter.ITEM_TYPE;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import localserver.LocalServer;

/** Home page, section lists, real-time news and the newspaper by date, from the start against the local server. */
@RunWith(AppTestRunner.class)
public class NewsListsTest {

    private static final String API = "http://textapp.example/epcapp-app/text-api-epc/";
    /**
     * Set by main() and read by requests(), so a test must call main() before it inspects
     * requests, or it sees the previous test's start.
     */
    private static int logStart;

    private static FragmentActivity main() {
        logStart = AppHost.server().requestLog().size();
        FragmentActivity main = (FragmentActivity) AppHost.mainScreen();
        AppHost.settle(1500);
        return main;
    }

    private static ViewPager pager(FragmentActivity main) {
        // The pager sits inside the fragment tagged "tabFragment", not in the activity's own
        // layout.
        return (ViewPager) main.getSupportFragmentManager().findFragmentByTag("tabFragment").getView().findViewById(R.id.pager);
    }

    private static Fragment tab(FragmentActivity main, int index) {
        // The pager is moved first, and the adapter is then asked for the fragment at that
        // position, which is the page now showing.
        pager(main).setCurrentItem(index);
        AppHost.settle(1500);
        return (Fragment) pager(main).getAdapter().instantiateItem(pager(main), index);
    }

    /** A newspaper section as a reader opens it: the newspaper tab, then the section in the drawer. */
    private static Fragment paperSection(FragmentActivity main, String name) {
        // Tab 2 is the newspaper. Clicking the section's name in the drawer moves the pager to
        // that section, so the current item after the click is the section's page.
        tab(main, 2);
        find(main.findViewById(R.id.settingMenuLayout), name).performClick();
        AppHost.settle(1500);
        return tab(main, pager(main).getCurrentItem());
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals text, or null if
        // none does; the loop stops at the first match.
        View found = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.homelist_recycle_view);
    }

    /** The headline each row binds; "" for rows without one (ads, the video row). */
    private static List<String> rows(RecyclerView list) {
        return AppHost.rowNames(list, 0);
    }

    /** Scrolls to the end as long as rows come, and gives the row counts on the way. */
    private static List<Integer> scrollToEnd(RecyclerView list) {
        // Starts with the current count and records a new count only when a scroll to the last row
        // changed it, over four passes. For example, 50, 100, 124 means two passes loaded more
        // rows and the last two added nothing.
        List<Integer> counts = new ArrayList<Integer>(Arrays.asList(list.getAdapter().getItemCount()));
        for (int i = 0; i < 4; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            AppHost.settle(500);
            if (list.getAdapter().getItemCount() != counts.get(counts.size() - 1)) {
                counts.add(list.getAdapter().getItemCount());
            }
        }
        return counts;
    }

    private static void pullToRefresh(Fragment page) throws Exception {
        // The listener is a private field, read by reflection, so calling onRefresh runs the
        // page's own refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.getView().findViewById(R.id.laySwipe))).onRefresh();
        AppHost.settle(1500);
    }

    /** Opens the page's calendar and taps the day in its month grid. */
    private static void chooseDay(Fragment page, Calendar day) {
        // Clicking this card opens the page's calendar.
        page.getView().findViewById(R.id.ViewControll_cardview).performClick();
        AppHost.settle(500);
        CompactCalendarView calendar = (CompactCalendarView) page.getView().findViewById(R.id.compactcalendar_view);
        Calendar month = Calendar.getInstance(Locale.CHINESE);
        month.setTime(calendar.getFirstDayOfCurrentMonth());
        // Only one step back is taken, which covers days in the shown month or the month before
        // it, enough for the 30-day-back days these tests choose.
        if (month.get(Calendar.MONTH) != day.get(Calendar.MONTH)) {
            page.getView().findViewById(R.id.left_arrow).performClick();
            month.setTime(calendar.getFirstDayOfCurrentMonth());
        }
        // The cell index is the first day's offset from the start of the week plus the day of the
        // month minus one. For example, a month starting on a Wednesday with Sunday as week start
        // gives 4 - 1 = 3, and day 10 lands in cell 3 + 9 = 12, which is column 5 of row 1.
        int cell = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (cell % 7 + 0.5f) * calendar.getWidth() / 7f;
        // Both axes split the view into sevenths and aim at a cell's centre; the extra row on y
        // skips the row above the dates.
        float y = (cell / 7 + 1.5f) * calendar.getHeight() / 7f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time are delivered as a tap on that day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(1500);
    }

    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day;
    }

    private static String yyyyMMdd(Calendar day) {
        // Locale.ENGLISH keeps the digits in the form used in the server's paths, whatever the
        // default locale is.
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(day.getTime());
    }

    private static String served(String url) throws Exception {
        // With \A as delimiter, the whole response is read as a single token.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The URLs asked for since this test's start that contain part. */
    private static List<String> requests(String part) {
        List<String> log = AppHost.server().requestLog();
        List<String> found = new ArrayList<String>();
        for (String request : log.subList(logStart, log.size())) {
            if (request.contains(part)) {
                // A log line is split on spaces and its second field, the requested URL, is kept.
                found.add(request.split(" ")[1]);
            }
        }
        return found;
    }

    /** Today's 要聞 (001001) on the device as the e-paper download leaves it, with 120 rows. */
    private static void downloadedSection(FragmentActivity main) throws Exception {
        // The date of the last issue listed in the stored paper info is taken as today's issue,
        // the one the section page opens on.
        List<?> dates = (List<?>) new LocalFileUtil(main).GetMap("paper-info").get("paper");
        String date = ((Map<?, ?>) dates.get(dates.size() - 1)).get("date").toString();
        // This is the directory the section page reads downloaded lists from; mkdirs creates it if
        // it is missing.
        File dir = new File(main.getFilesDir(), "iet_text/text/hket/" + date + "_hket_text/list");
        dir.mkdirs();
        JSONArray rows = new JSONArray();
        // The ids are 5000000 + i and the headlines are "row i". Every row names the same image,
        // so the thumbnail request can be checked later with one URL.
        for (int i = 0; i < 120; i++) {
            rows.put(new JSONObject().put("id", 5000000 + i).put("articleId", String.valueOf(5000000 + i))
                    .put("headline", "row " + i).put("channelCode", "001").put("sectionId", "001001")
                    .put("publishTimeStr", "0600").put("publishDateStr", date).put("imageName", "p1000001-1.png")
                    .put("prefix", "http://static01.news.example/images/"));
        }
        // The file is named after the section id, 001001.
        Files.write(new File(dir, "001001.json.txt").toPath(), rows.toString().getBytes("UTF-8"));
    }

    /** The headlines of the served home list's blocks as rows show them: the slider's three first, the video row apart. */
    private static List<String> homeHeadlines(JSONObject served) throws Exception {
        JSONArray keys = served.getJSONArray("typeList");
        List<String> expected = new ArrayList<String>();
        // Blocks are taken in typeList order, and the loop stops at highlightVideoList, so blocks
        // after the video list are not expected.
        for (int k = 0; k < keys.length() && !keys.getString(k).equals("highlightVideoList"); k++) {
            JSONArray items = served.getJSONObject("segments").getJSONArray(keys.getString(k));
            // the slider shows the first three items
            for (int i = k == 0 ? 3 : 0; i < items.length(); i++) {
                expected.add(items.getJSONObject(i).getString("headline"));
            }
        }
        return expected;
    }

    /** The local server's settings, which the test changes as the news moving on would. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> serverConfig() throws Exception {
        // Reaches through LocalServer's private api field to its config map, so changes take
        // effect in the running server.
        Field api = LocalServer.class.getDeclaredField("api");
        api.setAccessible(true);
        Field config = api.getType().getDeclaredField("config");
        config.setAccessible(true);
        return (Map<String, Object>) config.get(api.get(AppHost.server()));
    }

    @Test
    public void homePageShowsTheServedBlocksAndItsControlsWork() throws Exception {
        FragmentActivity main = main();
        Fragment home = tab(main, 0);
        RecyclerView list = list(home);
        JSONObject served = new JSONObject(served("http://textapp.news.example/epcapp-app/text-api-epc/home-list"));
        List<String> expected = homeHeadlines(served);
        List<String> rows = rows(list);
        int last = rows.size() - 1;
        // ad slots after the third item of the first two blocks (the only ones with more), the video row last
        assertEquals(ITEM_TYPE.ITEM_TYPE_AD.ordinal(), list.getAdapter().getItemViewType(3));
        assertEquals(ITEM_TYPE.ITEM_TYPE_AD.ordinal(), list.getAdapter().getItemViewType(7));
        assertEquals(ITEM_TYPE.ITEM_TYPE_ITEM_VIDEO.ordinal(), list.getAdapter().getItemViewType(last));
        // Rows are removed from the highest index down so the lower indices stay valid while
        // removing; what remains must be exactly the served headlines.
        for (int row : new int[] {last, 7, 3, 0}) {
            assertEquals("", rows.remove(row));
        }
        assertEquals(expected, rows);
        for (int i = 0; i < 3; i++) {
            // The slider's three headlines are the first three of allSegments and must be on
            // screen.
            assertTrue(AppHost.visibleTexts(main).contains(served.getJSONArray("allSegments").getJSONObject(i).getString("headline")));
        }

        list.scrollToPosition(last);
        AppHost.settle(300);
        // a video card first bound in simple mode, without its picture, shows it when bound again with pictures on
        RecyclerView videos = (RecyclerView) list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.video_recycle_view);
        // A fresh holder from the video row's inner adapter lets the test bind it twice, in
        // different modes, without scrolling.
        RecyclerView.ViewHolder card = videos.getAdapter().createViewHolder(videos, videos.getAdapter().getItemViewType(0));
        PreferencesUtils preferences = PreferencesUtils.getInstance(main);
        String mode = preferences.getSimpleMode();
        preferences.setSimpleMode(main.getString(R.string.enable));
        videos.getAdapter().bindViewHolder(card, 0);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.imgLayout).getVisibility());
        // The saved mode is restored before the second bind, so it binds with pictures on and
        // leaves the preference as it was for later tests.
        preferences.setSimpleMode(mode);
        videos.getAdapter().bindViewHolder(card, 1);
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.imgLayout).getVisibility());
        // The floating button scrolls the list back to the first row.
        home.getView().findViewById(R.id.fab).performClick();
        AppHost.settle(1500);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

        int loads = requests("/home-list").size();
        pullToRefresh(home);
        assertEquals(loads + 1, requests("/home-list").size());
        // A pull refresh loads the home list exactly once more and shows the update toast.
        assertEquals("已更新", ShadowToast.getTextOfLatestToast());

        int invest = 0;
        // Finds the first row of the investment highlight block; if no such row exists,
        // getItemViewType is eventually asked past the end of the list.
        while (list.getAdapter().getItemViewType(invest) != ITEM_TYPE.ITEM_TYPE_FIRST_ITEM_INVESTHIGHLIGHT.ordinal()) {
            invest++;
        }
        list.scrollToPosition(invest);
        AppHost.settle(300);
        // The block's more link switches the main pager to the tab titled 投資.
        list.findViewHolderForAdapterPosition(invest).itemView.findViewById(R.id.homepageMoreLayout).performClick();
        AppHost.settle(1500);
        assertEquals("投資", pager(main).getAdapter().getPageTitle(pager(main).getCurrentItem()));
    }

    @Test
    public void pullToRefreshShowsOnlyTheNewLoadsBlocksAndAdRows() throws Exception {
        Fragment home = tab(main(), 0);
        Map<String, Object> config = serverConfig();
        // Saved so the finally block can put the server back for later tests, even if an assertion
        // fails.
        Object size = config.get("homeSegmentSize");
        // the news moves on: blocks of four, so the second block's ad slot comes one row earlier
        config.put("homeSegmentSize", 4);
        try {
            pullToRefresh(home);
            RecyclerView list = list(home);
            List<String> rows = rows(list);
            List<Integer> ads = new ArrayList<Integer>();
            List<Integer> videos = new ArrayList<Integer>();
            List<String> headlines = new ArrayList<String>();
            // row 0 is the slider
            for (int i = 1; i < rows.size(); i++) {
                int type = list.getAdapter().getItemViewType(i);
                if (type == ITEM_TYPE.ITEM_TYPE_AD.ordinal()) {
                    ads.add(i);
                } else if (type == ITEM_TYPE.ITEM_TYPE_ITEM_VIDEO.ordinal()) {
                    videos.add(i);
                } else {
                    headlines.add(rows.get(i));
                }
            }
            assertEquals(Arrays.asList(3, 6), ads);
            assertEquals(Arrays.asList(rows.size() - 1), videos);
            // The headlines, without ad and video rows, must be exactly the refreshed answer's
            // blocks, with no rows left from the first load.
            assertEquals(homeHeadlines(new JSONObject(served("http://textapp.news.example/epcapp-app/text-api-epc/home-list"))), headlines);
        } finally {
            config.put("homeSegmentSize", size);
        }
    }

    @Test
    public void aSectionListShowsFiftyRowsAtATimeAndARowOpensItsArticle() throws Exception {
        FragmentActivity main = main();
        downloadedSection(main);
        Fragment page = paperSection(main, "要聞");
        RecyclerView list = list(page);
        // The downloaded 120 rows arrive 50 at a time.
        assertEquals(50, list.getAdapter().getItemCount());
        // another day, chosen before the list was scrolled, shows that day's rows alone
        chooseDay(page, daysAgo(3));
        scrollToEnd(list);
        JSONArray day = new JSONArray(served(API + "paper-list/" + yyyyMMdd(daysAgo(3)) + "/001001"));
        // The other day's list is the served answer with every row and no ad slots added.
        assertEquals(day.length(), list.getAdapter().getItemCount());
        assertEquals(day.getJSONObject(0).getString("headline"), rows(list).get(0));

        chooseDay(page, daysAgo(0));
        // 120 rows and the four list ad slots
        assertEquals(Arrays.asList(50, 100, 124), scrollToEnd(list));
        // The list asks for the thumbnail variant of the stored image name.
        assertFalse(requests("/images/p1000001-1_135.png").isEmpty());
        list.scrollToPosition(10);
        AppHost.settle(300);
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        Intent article = AppHost.nextStarted();
        // row 10 comes after the ad slots 3 and 9; the article pager puts an ad page after every 7th
        assertEquals(9, article.getIntExtra("position", -1));
        // Without the ad slots at rows 3 and 9, row 10 is article 8, whose id is 5000000 + 8; one
        // ad page before it in the article pager turns index 8 into position 9.
        assertEquals("5000008", ((Map<?, ?>) ((List<?>) article.getSerializableExtra("arraylist")).get(8)).get("articleId"));
    }

    @Test
    public void realTimeNewsAppendsPageTwoAfterPageOneAndRefreshStartsAtPageOne() throws Exception {
        FragmentActivity main = main();
        Fragment page = tab(main, 1);
        List<String> expected = new ArrayList<String>();
        for (int n = 1; n <= 2; n++) {
            // The expected list is page 1's headlines followed by page 2's, with nothing in
            // between.
            JSONArray rows = new JSONObject(served(API + "realtime-list/008?page=" + n)).getJSONArray("articleSegments");
            for (int i = 0; i < rows.length(); i++) {
                expected.add(rows.getJSONObject(i).getString("headline"));
            }
        }
        scrollToEnd(list(page));
        assertEquals(expected, rows(list(page)));
        List<String> pages = requests("realtime-list/008?");
        // The first two requests of this test must be page 1 and then page 2.
        assertTrue(pages.toString(), pages.get(0).endsWith("page=1") && pages.get(1).endsWith("page=2"));

        pullToRefresh(page);
        // The request just after the first two must be page 1 again.
        assertTrue(requests("realtime-list/008?").get(pages.size()).endsWith("page=1"));
        scrollToEnd(list(page));
        assertEquals(expected, rows(list(page)));
        // one load-more listener after the refresh: each page is asked once, in order
        List<String> refreshed = requests("realtime-list/008?");
        // Page 3 is asked for once but adds no rows, since the list still equals pages 1 and 2.
        assertEquals(Arrays.asList(API + "realtime-list/008?page=1", API + "realtime-list/008?page=2", API + "realtime-list/008?page=3"),
                refreshed.subList(pages.size(), refreshed.size()));

        // back on the tab while offline, then retry online: page 1 again, paging on from there
        tab(main, 0);
        AppHost.network(false);
        // Returning to the tab while offline brings up the dialog whose positive button retries.
        tab(main, 1);
        AppHost.network(true);
        int loads = requests("realtime-list/008?").size();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1500);
        List<String> again = requests("realtime-list/008?");
        // The retry starts again at page 1.
        assertTrue(again.toString(), again.get(loads).endsWith("page=1"));
        scrollToEnd(list(page));
        assertEquals(expected, rows(list(page)));

        // the server out of reach: a refresh stops its spinner, a load-more adds nothing
        String http = System.getProperty("http.proxyPort");
        // A port from AppHost used as an unreachable proxy.
        String dead = AppHost.deadPort();
        try {
            System.setProperty("http.proxyPort", dead);
            pullToRefresh(page);
            // A failed refresh must not leave the spinner running.
            assertFalse(((SwipeRefreshLayout) page.getView().findViewById(R.id.laySwipe)).isRefreshing());
            System.setProperty("http.proxyPort", http);
            // Back online, a refresh resets the list to page 1 so the failing load-more starts
            // from a known count.
            pullToRefresh(page);
            int firstPage = list(page).getAdapter().getItemCount();
            System.setProperty("http.proxyPort", dead);
            scrollToEnd(list(page));
            assertEquals(firstPage, list(page).getAdapter().getItemCount());
        } finally {
            System.setProperty("http.proxyPort", http);
        }
    }

    @Test
    public void aCalendarDayReloadsThatDaysIssue() throws Exception {
        FragmentActivity main = main();
        Fragment page = paperSection(main, "要聞");
        List<?> dates = (List<?>) new LocalFileUtil(main).GetMap("paper-info").get("paper");
        // The list's toString ends with "]", so endsWith checks that the last section request used
        // the newest issue date.
        assertTrue(requests("/001001").toString().endsWith("/" + ((Map<?, ?>) dates.get(dates.size() - 1)).get("date") + "/001001]"));
        chooseDay(page, daysAgo(3));
        assertTrue(requests("/001001").toString().endsWith("/" + yyyyMMdd(daysAgo(3)) + "/001001]"));

        // the weeklies (mt on Thursdays, pt on Saturdays) then show the newest issue on or before the
        // chosen day, even the calendar's 30th day back
        chooseDay(page, daysAgo(30));
        for (int weekday : new int[] {Calendar.THURSDAY, Calendar.SATURDAY}) {
            // The list id and the drawer name of each weekly, chosen by the weekday it comes out
            // on.
            String listId = weekday == Calendar.THURSDAY ? "001015" : "001014";
            Fragment weekly = paperSection(main, weekday == Calendar.THURSDAY ? "周刊" : "副刊");
            Calendar issue = daysAgo(30);
            // Walks back from 30 days ago to the issue day on or before it.
            while (issue.get(Calendar.DAY_OF_WEEK) != weekday) {
                issue.add(Calendar.DAY_OF_MONTH, -1);
            }
            String asked = requests("/" + listId).toString();
            assertTrue(asked, asked.endsWith("/" + yyyyMMdd(issue) + "/" + listId + "]"));
            JSONArray served = new JSONArray(served(API + "paper-list/" + yyyyMMdd(issue) + "/" + listId));
            // The weekly's first row must be the first headline served for that issue.
            assertEquals(served.getJSONObject(0).getString("headline"), rows(list(weekly)).get(0));
        }
    }

    @Test
    public void aPaperOverviewRowNamesItsSectionTab() {
        RecyclerView list = list(tab(main(), 2));
        // rows 0-2, the ad slot 3, then the fourth section
        list.scrollToPosition(4);
        AppHost.settle(300);
        View row = list.findViewHolderForAdapterPosition(4).itemView;
        row.performClick();
        Intent tabs = AppHost.nextStarted();
        List<?> subMenu = (List<?>) tabs.getSerializableExtra("tabsSubMenu");
        // The row's paper type must name the sub-menu entry at the tab position passed to the
        // started screen.
        assertEquals(((TextView) row.findViewById(R.id.paperType)).getText().toString(),
                ((Map<?, ?>) subMenu.get(tabs.getIntExtra("tabsPosition", -1))).get("chiName"));
    }
}
