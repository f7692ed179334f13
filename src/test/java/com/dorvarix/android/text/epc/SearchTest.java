/*
 * Tests search against AppHost's test server. lastSearch() finds the newest request whose URL
 * contains SEARCH, so the tests can check its query parameters. header() and total() read row 0 of
 * the result list, the header with the search box and the result count; result rows start at
 * position 1. send() types into a box and presses send, then runs the app for 1.5 s so the request
 * and the rebinding finish before any assertion.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Search from MainActivity's footer and drawer: keyword, advanced card, paging, opening a result. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /**
     * Only requests containing this prefix count as searches in lastSearch().
     */
    private static final String SEARCH = "http://textapp.example/epcapp-app/text-api-epc/service/search?";

    private static MainActivity main() {
        return (MainActivity) AppHost.mainScreen();
    }

    private static RecyclerView footerSearch(MainActivity main) {
        main.findViewById(R.id.foot_search).performClick();
        AppHost.settle(1500);
        return (RecyclerView) main.findViewById(R.id.search_recycle_view);
    }

    /**
     * onEditorAction with IME_ACTION_SEND takes the same path as pressing send on the keyboard.
     */
    private static void send(EditText box, String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AppHost.settle(1500);
    }

    /**
     * The log is scanned from the end, so the newest search wins. It returns null when there is
     * none, and the callers' contains checks would then fail.
     */
    private static String lastSearch() {
        List<String> log = AppHost.server().requestLog();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).contains(SEARCH)) {
                return log.get(i);
            }
        }
        return null;
    }

    /**
     * The header is at position 0. The list scrolls there first because findViewByPosition returns
     * null for rows that are not laid out.
     */
    private static View header(RecyclerView list) {
        list.scrollToPosition(0);
        AppHost.settle(200);
        return list.getLayoutManager().findViewByPosition(0);
    }

    private static String total(RecyclerView list) {
        return ((TextView) header(list).findViewById(R.id.total)).getText().toString();
    }

    /** The headline of every result row, bound by the app's adapter. */
    private static List<String> headlines(RecyclerView list) {
        // Rows are read from position 1, which skips the header.
        return AppHost.rowNames(list, 1);
    }

    private static View advancedDialog(MainActivity main, RecyclerView list) {
        header(list).findViewById(R.id.show_advance_search).performClick();
        AppHost.settle(300);
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("SearchDialog")).getView();
    }

    private static Map<?, ?> opened(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppHost.settle(200);
        list.getLayoutManager().findViewByPosition(position).performClick();
        Intent article = AppHost.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The intent carries the whole result list plus the tapped index, and the entry at that
        // index is returned. If the position extra is missing, the default -1 makes get throw.
        return (Map<?, ?>) ((List<?>) article.getSerializableExtra("arraylist")).get(article.getIntExtra("position", -1));
    }

    @Test
    public void theHeaderBoxSendsTheKeywordInBase64AndShowsOnlyTheMatchingArticles() {
        RecyclerView list = footerSearch(main());
        // The first search is basic, with an empty stockid and keyword. Passing lastSearch() as
        // the message shows the actual URL when the check fails.
        assertTrue(lastSearch(), lastSearch().contains("dis=basic&stockid=&") && lastSearch().contains("&keyword=&"));
        assertEquals("共23個文章及短片搜尋結果", total(list));

        send((EditText) header(list).findViewById(R.id.searchView), "樓");
        // The keyword is sent encoded, not as raw text.
        assertTrue(lastSearch(), lastSearch().contains("&keyword=5qiT&"));
        assertEquals("共4個文章及短片搜尋結果", total(list));
        // Sets are compared because this check does not depend on result order.
        assertEquals(new HashSet<String>(Arrays.asList("港鐵新線下月通車 沿線商戶料受惠", "分析：息口走勢與樓市",
                "二手樓價連升三周", "樓市分析：供應與需求")), new HashSet<String>(headlines(list)));

        send((EditText) header(list).findViewById(R.id.searchView), "沒有這個字");
        assertEquals("共0個文章及短片搜尋結果", total(list));
        // With zero results, only the header row remains.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theDrawerBoxOpensTheSearchAndAResultOpensItsArticle() {
        MainActivity main = main();
        // The drawer's select toggle has two children: index 1 puts the box in stock mode, where
        // sending starts StockActivity, and index 0 puts it in search mode.
        ViewGroup toggle = (ViewGroup) main.findViewById(R.id.menuLayout).findViewById(R.id.select);
        toggle.getChildAt(1).performClick();
        send((EditText) main.findViewById(R.id.menuLayout).findViewById(R.id.searchView), "700");
        Intent stock = AppHost.nextStarted();
        assertEquals(StockActivity.class.getName(), stock.getComponent().getClassName());
        assertEquals("700", stock.getStringExtra("code"));

        toggle.getChildAt(0).performClick();
        send((EditText) main.findViewById(R.id.menuLayout).findViewById(R.id.searchView), "銀行");
        RecyclerView list = (RecyclerView) main.findViewById(R.id.search_recycle_view);
        assertTrue(lastSearch(), lastSearch().contains("&keyword=6YqA6KGM&"));
        assertEquals(Arrays.asList("銀行同業拆息回落"), headlines(list));
        // Position 1 is the first result below the header.
        assertEquals("1000002", opened(list, 1).get("articleId"));
    }

    @Test
    public void aSearchOpenedOnAStockCodeSendsItEncodedWithTheNextKeyword() {
        MainActivity main = main();
        // A new intent with searchReplace and stockId opens the search on that stock as an
        // advanced search. The later basic keyword search still sends the same stockid.
        AppHost.controller(main).newIntent(new Intent(main, MainActivity.class)
                .putExtra("searchReplace", true).putExtra("stockId", "700").putExtra("menuHeader", false));
        AppHost.settle(1500);
        assertTrue(lastSearch(), lastSearch().contains("dis=advanced&stockid=NzAw&"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.search_recycle_view);
        send((EditText) header(list).findViewById(R.id.searchView), "樓");
        assertTrue(lastSearch(), lastSearch().contains("dis=basic&stockid=NzAw&") && lastSearch().contains("&keyword=5qiT&"));
    }

    @Test
    public void rowsBelowAVideoResultOpenTheirOwnArticleAndTheVideoOpensAsAVideo() {
        RecyclerView list = footerSearch(main());
        // a word in no paper article: those are dated 06:00 today, so newest first would hang on the time of day
        send((EditText) header(list).findViewById(R.id.searchView), "走勢");
        // The word matches no paper article, so the order here does not depend on the time of day.
        assertEquals(Arrays.asList("港鐵新線下月通車 沿線商戶料受惠", "三分鐘市評：大市走勢", "分析：息口走勢與樓市"),
                headlines(list));
        // The video at position 2 opens with a videoId. The row at position 3 opens its own
        // article, so rows below a video are not shifted.
        assertEquals("3000101", opened(list, 2).get("videoId"));
        assertEquals("2000002", opened(list, 3).get("articleId"));
    }

    @Test
    public void theAdvancedCardNarrowsByTimeAndChannelAndResetClearsIt() {
        MainActivity main = main();
        RecyclerView list = footerSearch(main);
        View dialog = advancedDialog(main, list);
        ((Spinner) dialog.findViewById(R.id.timeSearch)).setSelection(2);
        dialog.findViewById(R.id.btn_advance_search).performClick();
        AppHost.settle(1500);
        assertTrue(lastSearch(), lastSearch().contains("dis=advanced&stockid=&att=&ds=&de=&dr=7d&sec=&"));
        List<String> week = headlines(list);
        assertFalse(week.contains("樓市分析：供應與需求"));
        assertTrue(week.contains("港鐵新線下月通車 沿線商戶料受惠"));

        dialog = advancedDialog(main, list);
        // The card keeps the time choice from the previous search.
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.timeSearch)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.channelSearch)).setSelection(2);
        dialog.findViewById(R.id.btn_advance_search).performClick();
        AppHost.settle(1500);
        assertTrue(lastSearch(), lastSearch().contains("&dr=7d&sec=010&"));
        assertEquals(new HashSet<String>(Arrays.asList("科技股回升 騰遠科技領漲", "保險股估值吸引")), new HashSet<String>(headlines(list)));

        dialog = advancedDialog(main, list);
        ((EditText) dialog.findViewById(R.id.stock)).setText("700");
        // Reset clears every field, including the typed stock, so the search goes out with all
        // filters empty.
        dialog.findViewById(R.id.btn_reset).performClick();
        dialog.findViewById(R.id.btn_advance_search).performClick();
        AppHost.settle(1500);
        assertTrue(lastSearch(), lastSearch().contains("dis=advanced&stockid=&att=&ds=&de=&dr=&sec=&col=&aut=&"));
        assertEquals("共23個文章及短片搜尋結果", total(list));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        RecyclerView list = footerSearch(main());
        // 21 items are the header plus the 20 rows of the first page.
        assertEquals(21, list.getAdapter().getItemCount());
        final List<String> inserted = new ArrayList<String>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Twelve 2000 px scrolls reach the end repeatedly. Only one page of 3 rows is added,
        // followed by an empty insert of 0, which brings the list to 23 results and matches the
        // total.
        for (int i = 0; i < 12; i++) {
            list.scrollBy(0, 2000);
            AppHost.settle(100);
        }
        assertEquals("[21+3, 24+0]", inserted.toString());
        List<String> all = headlines(list);
        assertEquals(23, all.size());
        assertEquals("樓市分析：供應與需求", all.get(22));
    }
}
