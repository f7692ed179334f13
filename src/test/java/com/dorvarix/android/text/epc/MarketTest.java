/*
 * Robolectric tests that drive the market screens against the local server from AppHost.server().
 * Each test builds a screen through the helper methods, then reads text, text colours and drawable
 * resource ids off its views, and counts requests in the server log through requestsTo. The
 * up/down colour and index-bar settings live in one shared singleton. keepSettings therefore saves
 * them and forces rise-in-green before every test, and restoreSettings writes them back
 * afterwards, so the colour assertions do not depend on test order or on stored preferences.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.IndexActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.SetControlIndexBarActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Market data: the top-20 tab, a stock quote, the index screen and the index bar of the main screen. */
@RunWith(AppTestRunner.class)
public class MarketTest {

    /**
     * The index answer that anIndexThatMovesAfterAnUnchangedRefreshShowsItsArrowAgain fetches
     * directly through RelatedStocksAsyncTask, to get a map it can edit and feed back to the
     * screen.
     */
    private static final String LOCAL_INDEX = "http://textapp.news.example/epcapp-app/text-api-epc/local-index?includeChart=true";

    /**
     * The two settings as they stood before the current test, written back by restoreSettings.
     */
    private String upDownColor, indexBarShow;

    /** The app's settings object lives as long as the JVM: the settings these tests change are put back. */
    @Before
    public void keepSettings() {
        upDownColor = settings().getUpDownColor();
        indexBarShow = settings().getIndexBarShow();
        // With rises in green, the +0.550 quote of code 5 is asserted green and the -0.650 quote
        // of code 16 red; a test that wants the other scheme sets it itself.
        settings().setUpDownColor("Up Green Down Red");
    }

    @After
    public void restoreSettings() {
        settings().setUpDownColor(upDownColor);
        settings().setIndexBarShow(indexBarShow);
    }

    /**
     * Looked up on each call against the Robolectric application rather than kept in a field, so
     * every test reads the same instance the app writes to.
     */
    private static PreferencesUtils settings() {
        return PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The main screen as the guide's close button starts it, under a controller to pause and resume it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<MainActivity> main() {
        // The cast gives a typed controller, which lets
        // indexBarShownBySettingFillsTheTickerAndOpensTheIndexScreen pause and resume the main
        // screen after changing a setting.
        ActivityController<MainActivity> main = (ActivityController<MainActivity>) AppHost.controller(AppHost.mainScreen());
        AppHost.settle(1500);
        return main;
    }

    /** The quote screen for a code, opened as a top-20 row or the header search opens it. */
    private static Activity quote(String code) {
        // The server is touched and the network switched on before the activity starts, so the
        // screen's first load can reach the served quotes.
        AppHost.server();
        AppHost.network(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockActivity.class);
        intent.putExtra("menuHeader", false);
        intent.putExtra("code", code);
        Activity stock = AppHost.start(intent);
        AppHost.settle(1000);
        return stock;
    }

    private static Activity index() {
        AppHost.server();
        AppHost.network(true);
        Activity index = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("menuHeader", false));
        AppHost.settle(1000);
        return index;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the id is
     * not under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /**
     * The shadow records the resource id the drawable was created from, so tests compare arrows
     * with R.drawable ids instead of bitmaps.
     */
    private static int arrow(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the child at that position in the changeChart group: on the quote screen 1 selects
     * the daily chart, and on the index screen 1 and 2 select the second and third panels.
     */
    private static void toggle(View root, int position) {
        ((ViewGroup) root.findViewById(R.id.changeChart)).getChildAt(position).performClick();
    }

    /**
     * The log covers the server's whole life, not one test, so callers compare counts before and
     * after an action or only check for more than zero. For example, if 4 lines contain the part
     * before a refresh, exactly 5 must contain it after one more request.
     */
    private static int requestsTo(String part) {
        int n = 0;
        for (String line : AppHost.server().requestLog()) {
            n += line.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void top20TabShowsThreeCardsWhoseToggleSwitchesRowsAndARowOpensItsQuote() {
        Activity main = main().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(9);
        AppHost.settle(1500);
        ViewGroup cards = (ViewGroup) main.findViewById(R.id.top20);
        assertEquals(3, cards.getChildCount());
        assertEquals("二十大窩輪", text(cards.getChildAt(1), R.id.top20_name));
        View stocks = cards.getChildAt(0);
        ViewGroup top5 = (ViewGroup) stocks.findViewById(R.id.top5trans);
        assertEquals(5, top5.getChildCount());
        assertEquals("00700", text(top5.getChildAt(0), R.id.stockNum));
        // The rows past the first five stay hidden until the card's more button is clicked.
        assertFalse(stocks.findViewById(R.id.otherTrans).isShown());
        stocks.findViewById(R.id.more).performClick();
        assertTrue(stocks.findViewById(R.id.otherTrans).isShown());

        // Position 2 of the first card's toggle swaps the five top-turnover rows for the falling
        // list, so top5 is hidden and top5down's first row shows.
        toggle(stocks, 2);
        assertFalse(top5.isShown());
        View firstDown = ((ViewGroup) stocks.findViewById(R.id.top5down)).getChildAt(0);
        assertTrue(firstDown.isShown());
        assertEquals("-1.250", text(firstDown, R.id.change));
        firstDown.findViewById(R.id.subItemLayout).performClick();
        // Follows the activity the row click started, which must be the quote screen for that
        // row's code.
        Activity stock = AppHost.follow();
        assertEquals(StockActivity.class, stock.getClass());
        AppHost.settle(1000);
        assertEquals("2318", text(stock.getWindow().getDecorView(), R.id.stockCode));
    }

    @Test
    public void quoteOfAServedCodeShowsItsFieldsAndTheSearchBoxRefreshAndChartToggleWork() {
        Activity stock = quote("5");
        // Shows that opening a quote asks for real-time data with the chart included.
        assertTrue(requestsTo("stock?code=5&groupId=rt&includeChart=true") > 0);
        View root = stock.getWindow().getDecorView();
        // The extra was "5" but the screen shows the served, zero-padded code, as "16" becomes
        // "0016" below.
        assertEquals("0005", text(root, R.id.stockCode));
        assertEquals("港灣銀行", text(root, R.id.stockName));
        assertEquals("62.350", text(root, R.id.nominal));
        assertEquals("+0.550", text(root, R.id.change));
        assertEquals("1523.400M", text(root, R.id.turnoverValue));
        assertEquals("24.500M", text(root, R.id.volumeValue));
        assertEquals("8.900 / 6.100", text(root, R.id.peRatioValue));
        assertEquals(ContextCompat.getColor(stock, R.color.green), color(stock, R.id.change));

        TextView search = (TextView) stock.findViewById(R.id.searchView);
        search.setText("16");
        // The send action runs the search with the typed code, and the same screen then shows the
        // new quote.
        search.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.settle(1000);
        assertEquals("0016", text(root, R.id.stockCode));
        assertEquals("-0.650", text(root, R.id.change));
        assertEquals(ContextCompat.getColor(stock, R.color.red), color(stock, R.id.change));

        int quotes = requestsTo("stock?code=16&");
        int indices = requestsTo("local-index");
        stock.findViewById(R.id.refresh).performClick();
        AppHost.settle(1000);
        assertEquals(quotes + 1, requestsTo("stock?code=16&"));
        // A refresh asks for the quote again but not for the local index, so the index count must
        // stay as it was.
        assertEquals(indices, requestsTo("local-index"));

        toggle(root, 1);
        assertTrue(stock.findViewById(R.id.daily).isShown());
        assertFalse(stock.findViewById(R.id.oneMin).isShown());
    }

    @Test
    public void upRedDownGreenColoursARiseRed() {
        // Overrides the rise-in-green setting for this test only; restoreSettings puts the saved
        // value back.
        settings().setUpDownColor("Up Red Down Green");
        Activity stock = quote("700");
        assertEquals(ContextCompat.getColor(stock, R.color.red), color(stock, R.id.change));
        assertEquals(R.drawable.mmenu_arrowcolor_up_red_01, arrow(stock, R.id.upDownIcon));
    }

    @Test
    public void unknownCodeShowsTheSearchFailMessage() {
        // The server has no quote for this code, so the search-fail toast appears and the code
        // field stays empty.
        Activity stock = quote("99999");
        assertEquals(stock.getString(R.string.stockSearchFail), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(stock.getWindow().getDecorView(), R.id.stockCode));
    }

    @Test
    public void indexBarShownBySettingFillsTheTickerAndOpensTheIndexScreen() {
        ActivityController<MainActivity> main = main();
        // Under the stored setting the index bar starts hidden.
        assertFalse(main.get().findViewById(R.id.index).isShown());
        Activity settings = AppHost.start(new Intent(main.get(), SetControlIndexBarActivity.class));
        settings.findViewById(R.id.index_bar).performClick();
        // The click changes the setting on the settings screen; the main screen shows the bar only
        // after a pause and resume.
        main.pause().resume();
        AppHost.settle(1500);
        assertTrue(main.get().findViewById(R.id.index).isShown());
        String ticker = text(main.get().getWindow().getDecorView(), R.id.stockIndex);
        // Each index appears as name, nominal and change separated by three spaces, with " ‧ "
        // between indices; the ticker text is the failure message.
        assertTrue(ticker, ticker.startsWith("恒生指數   18500.25   +120.15  ‧  國企指數   6520.40   -35.52  ‧  紅籌指數"));
        main.get().findViewById(R.id.index).performClick();
        assertEquals(IndexActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void indexScreenFillsThreePanelsWithArrowsBySignAndEachRefreshReloads() {
        Activity index = index();
        View root = index.getWindow().getDecorView();
        assertEquals("18500.25", text(root, R.id.nominalOne));
        // Panel one rises, so under rise-in-green it shows the green up arrow; panel two falls and
        // shows the red down arrow.
        assertEquals(R.drawable.mmenu_arrowcolor_up_green_01, arrow(index, R.id.upDownIconOne));
        toggle(root, 1);
        assertTrue(index.findViewById(R.id.indexTwo).isShown());
        assertEquals("-35.52", text(root, R.id.changeTwo));
        assertEquals(R.drawable.mmenu_arrowcolor_down_red_01, arrow(index, R.id.upDownIconTwo));
        toggle(root, 2);
        assertTrue(index.findViewById(R.id.dailyThree).isShown());
        assertEquals("紅籌指數", text(root, R.id.stockNameThree));
        // The third index is served without a move, so its change shows "--" and its arrow is
        // hidden.
        assertEquals("--", text(root, R.id.changeThree));
        assertFalse(index.findViewById(R.id.upDownIconThree).isShown());

        int before = requestsTo("local-index");
        for (int id : new int[] {R.id.refreshOne, R.id.refreshTwo, R.id.refreshThree}) {
            index.findViewById(id).performClick();
        }
        AppHost.settle(1000);
        // Each of the three panels' refresh buttons makes its own index request, so three clicks
        // add exactly three.
        assertEquals(before + 3, requestsTo("local-index"));
    }

    @Test
    public void anIndexThatMovesAfterAnUnchangedRefreshShowsItsArrowAgain() {
        Activity index = index();
        View root = index.getWindow().getDecorView();
        toggle(root, 2);
        assertFalse(index.findViewById(R.id.upDownIconThree).isShown());
        @SuppressWarnings("unchecked")
        Map<String, Object> answer = new RelatedStocksAsyncTask().getObject(LOCAL_INDEX, null, null);
        @SuppressWarnings("unchecked")
        Map<String, Object> third = ((List<Map<String, Object>>) answer.get("indexInfo")).get(2);
        third.put("change", "+12.00");
        ((IndexActivity) index).objectFinish(answer, "index");
        assertEquals("3850.70", text(root, R.id.nominalThree));
        // The arrow hidden for the unchanged index must come back once the index moves.
        assertTrue(index.findViewById(R.id.upDownIconThree).isShown());
        assertEquals(R.drawable.mmenu_arrowcolor_up_green_01, arrow(index, R.id.upDownIconThree));

        // an index without a change, which the panels take as unchanged, still joins the ticker
        third.remove("change");
        ((IndexActivity) index).objectFinish(answer, "index");
        assertTrue(text(root, R.id.stockIndex), text(root, R.id.stockIndex).contains("3850.70"));
    }

    @Test
    public void leavingBeforeTheFirstLoadEndsTakesTheLoadingDialogAlong() throws Exception {
        AppHost.server();
        AppHost.network(true);
        // Saved so the finally block can point the app back at the local server.
        String http = System.getProperty("http.proxyPort");
        // a server that takes the request and never answers, so the load is still running
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            // All HTTP now goes through the silent socket, so the index screen's first load never
            // finishes.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("menuHeader", false)).setup();
            // With the load still running, the latest dialog is the loading dialog.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            index.pause().stop().destroy();
            // Destroying the screen mid-load must dismiss the dialog it showed.
            assertFalse(loading.isShowing());
        } finally {
            System.setProperty("http.proxyPort", http);
        }
    }
}
