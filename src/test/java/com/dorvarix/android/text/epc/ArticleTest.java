/*
 * Tests reading articles end to end against the local server. A list row, or an intent built like
 * one, opens ArticleActivity. It fetches each article, writes it from the page template into the
 * files directory and loads that file in the pager's WebView. Helpers find the clickable view for
 * a text, read the current WebView and the written HTML, and search the server's request log.
 * Later tests cover related rows, the text-size preference, sharing, the link schemes the WebView
 * client intercepts, and an issue downloaded for offline reading.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.DownloadActivity;
import com.dorvarix.android.text.epc.activity.ImageZoomActivity;
import com.dorvarix.android.text.epc.activity.StockActivity;
import com.dorvarix.android.text.epc.activity.VideoPlayerActivity;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reading an article: the pager, the page from the template, related rows, text size, share, links. */
@RunWith(AppTestRunner.class)
public class ArticleTest {

    /** The start: splash, guide closed, main screen. */
    private static Activity main() {
        return AppHost.mainScreen();
    }

    /** ArticleActivity over the given ids, opened on the first, as a list row opens it. */
    private static Activity open(String signatureCode, String... ids) {
        // Each list entry carries only articleId; the activity gets the list, position 0, type
        // hket and the given signature code, the same extras a list row passes.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String id : ids) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("articleId", id);
            list.add(entry);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("arraylist", list);
        intent.putExtra("type", "hket");
        intent.putExtra("signatureCode", signatureCode);
        intent.putExtra("menuHeader", false);
        Activity article = AppHost.start(intent);
        // 2.5 s of simulated time lets the fetch finish and the page be written and loaded.
        AppHost.settle(2500);
        return article;
    }

    /** The clickable view around the first text view that shows the text. */
    private static View tappable(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The matching text view is often not clickable itself, so the walk climbs to the
            // nearest ancestor that has a click listener.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Otherwise the search goes depth first through the children in order and returns the
        // first match, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = tappable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView page(Activity article) {
        ViewPager pager = (ViewPager) article.findViewById(R.id.viewpager);
        // Takes the pager child at the current item's index and the WebView inside it with id
        // testView.
        return (WebView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.testView);
    }

    private static String html(Activity activity, String id) throws Exception {
        // The activity writes each article's page to articlehtml/<id>.html under its files
        // directory; the tests read it back as UTF-8.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "articlehtml/" + id + ".html").toPath()), StandardCharsets.UTF_8);
    }

    private static boolean requested(String part) {
        // Searches the whole log as one string, so part may match any piece of any request line.
        return AppHost.server().requestLog().toString().contains(part);
    }

    @Test
    public void aHomeRowOpensItsArticleWrittenFromTheTemplate() throws Exception {
        tappable(main().getWindow().getDecorView(), "港鐵新線下月通車 沿線商戶料受惠").performClick();
        AppHost.settle(300);
        // The click's intent is captured rather than followed, so its extras can be checked before
        // the article is started from it.
        Intent intent = AppHost.nextStarted();
        List<?> list = (List<?>) intent.getSerializableExtra("arraylist");
        // The position extra indexes the list at the tapped row's article.
        assertEquals("2000001", ((Map<?, ?>) list.get(intent.getIntExtra("position", -1))).get("articleId"));
        // The last entry in the list is a video row, with a videoId and no articleId.
        Map<?, ?> video = (Map<?, ?>) list.get(list.size() - 1);
        assertEquals("[3000104, null]", "[" + video.get("videoId") + ", " + video.get("articleId") + "]");

        Activity article = AppHost.start(intent);
        AppHost.settle(2500);
        assertTrue(shadowOf(page(article)).getLastLoadedUrl().endsWith("/articlehtml/2000001.html"));
        String html = html(article, "2000001");
        for (String part : new String[]{"港鐵新線下月通車 沿線商戶料受惠", "陳嘉欣 記者", "新線車站外貌",
                "src=\"http://static01.news.example/images/a2000001-2_600.png\"", "image=a2000001-2.png;articleId=2000001;type=hket",
                "<a href=\"related-document:articleid:2000002\" >分析：息口走勢與樓市</a>", "/epcapp-app/css/webapp_topick.css"}) {
            // Each piece shows that a field of the article reached the template: headline, byline,
            // caption, image source, image link, related link and stylesheet path.
            assertTrue(part, html.contains(part));
        }
        assertFalse(html.contains("CONTENT"));
    }

    @Test
    public void swipingLoadsTheNextNeighbour() {
        main();
        Activity article = open("", "2000001", "2000002", "2000003");
        // Opening the first of three articles also fetches its right-hand neighbour, but not the
        // one after it.
        assertTrue(requested("GET https://app.newsreader.example/epcapp-app/text-api-epc/online-article/2000002?"));
        assertFalse(requested("online-article/2000003?"));
        ((ViewPager) article.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Moving to the second page brings the third article into range and shows the second
        // article's written page.
        AppHost.settle(2500);
        assertTrue(requested("online-article/2000003?"));
        assertTrue(shadowOf(page(article)).getLastLoadedUrl().endsWith("/articlehtml/2000002.html"));
    }

    @Test
    public void offlineRetryLoadsTheArticleAndItsPageFinishes() {
        main();
        AppHost.network(false);
        Activity article = open("", "2000002");
        // The network comes back before the offline dialog's positive button is pressed, so the
        // retry succeeds.
        AppHost.network(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(2500);
        WebView web = page(article);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/articlehtml/2000002.html"));
        // Reporting 100 percent progress drives the page-finished path; the test passes as long as
        // that runs without error.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    }

    @Test
    public void anUnknownArticleShowsTheNotFoundText() {
        main();
        Activity article = open("", "9999999");
        // An article the server doesn't know gets the not-found text loaded as data, and the
        // loading dialog no longer shows.
        assertTrue(shadowOf(page(article)).getLastLoadData().data.contains("沒有此文章"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void relatedStocksAndArticlesShowAndOpen() {
        main();
        Activity article = open("", "2000001");
        // Article 2000001 has related stock 5, which is fetched without a chart.
        assertTrue(requested("stock?code=5&groupId=dl&includeChart=false"));
        List<String> texts = AppHost.visibleTexts(article);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("0005", "港灣銀行", "+0.550", "科技股回升 騰遠科技領漲")));

        tappable(article.getWindow().getDecorView(), "0005").performClick();
        Intent stock = AppHost.nextStarted();
        assertEquals(StockActivity.class.getName(), stock.getComponent().getClassName());
        // The code is compared as a number, so both 5 and the zero-padded 0005 pass.
        assertEquals(5, Integer.parseInt(stock.getStringExtra("code")));

        tappable(article.getWindow().getDecorView(), "科技股回升 騰遠科技領漲").performClick();
        Intent related = AppHost.nextStarted();
        assertEquals(ArticleActivity.class.getName(), related.getComponent().getClassName());
        assertEquals("2000005", ((Map<?, ?>) ((List<?>) related.getSerializableExtra("arraylist")).get(0)).get("articleId"));
    }

    @Test
    public void theTextSizePreferenceSetsTheZoom() {
        main();
        // Set before the article opens, because the zoom is checked right after opening.
        PreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).setArticleTextSize(150);
        assertEquals(150, page(open("", "2000002")).getSettings().getTextZoom());
    }

    @Test
    public void shareGivesHeadlineDescriptionAndLinkButOfflineAToast() {
        main();
        Activity article = open("", "2000001");
        article.findViewById(R.id.foot_share).performClick();
        Intent chooser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share sheet is a chooser wrapping the send intent; its subject is the headline, and
        // its text is the description, the platform line separator and the article link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("港鐵新線下月通車 沿線商戶料受惠", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("新鐵路線將於下月正式通車，全線設六個車站，由市區往新市鎮的車程縮短約二十分鐘。" + System.getProperty("line.separator")
                + "http://www.newsportal.example/article/2000001?r=cpstna", send.getStringExtra(Intent.EXTRA_TEXT));

        AppHost.network(false);
        article.findViewById(R.id.foot_share).performClick();
        // Offline, no share sheet is started and a toast asks the user to check the connection
        // instead.
        assertNull(AppHost.nextStarted());
        assertEquals("請檢查網絡連線", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageLinksOpenTheImageViewerTheArticleTheVideoAndTheBrowser() {
        main();
        ViewPager pager = (ViewPager) open("", "2000001", "2000008").findViewById(R.id.viewpager);
        WebView web = (WebView) pager.getChildAt(0).findViewById(R.id.testView);
        WebView next = (WebView) pager.getChildAt(1).findViewById(R.id.testView);
        // Each page has its own WebViewClient; these calls stand in for taps on links inside the
        // page.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An image: link opens the image viewer on the tapped picture, the second of the article's
        // two, fetched at its 600 size.
        client.shouldOverrideUrlLoading(web, "image:prefix=http://static01.news.example/images/;image=a2000001-2.png;articleId=2000001;type=hket");
        Activity zoom = AppHost.follow();
        AppHost.settle(2000);
        assertEquals(ImageZoomActivity.class, zoom.getClass());
        assertEquals(2, ((ViewPager) zoom.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals("2 of 2", ((TextView) zoom.findViewById(R.id.total_image)).getText().toString());
        assertEquals("月台設有幕門", ((TextView) zoom.findViewById(R.id.caption)).getText().toString());
        assertTrue(requested("GET http://static01.news.example/images/a2000001-2_600.png"));
        // opened with the link alone, without the article's contentImport
        zoom = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ImageZoomActivity.class)
                .putExtra("url", "prefix=http://static01.news.example/images/;image=a2000001-2.png;articleId=2000001;type=hket"));
        // Started from the link alone, the viewer still finds both of the article's images.
        AppHost.settle(2000);
        assertEquals(2, ((ViewPager) zoom.findViewById(R.id.viewpager)).getAdapter().getCount());

        // A related-document: link starts another ArticleActivity over the id after the last
        // colon.
        client.shouldOverrideUrlLoading(web, "related-document:articleid:2000002");
        Intent related = AppHost.nextStarted();
        assertEquals("2000002", ((Map<?, ?>) ((List<?>) related.getSerializableExtra("arraylist")).get(0)).get("articleId"));
        // An inline-video: link on the second page opens the video player.
        shadowOf(next).getWebViewClient().shouldOverrideUrlLoading(next, "inline-video:http://video.newsreader.example/i/p/3000000/3000104/v3000104_,640x360,.mp4.csmil/master.m3u8");
        assertEquals(VideoPlayerActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        // Any other http link leaves the app through ACTION_VIEW.
        client.shouldOverrideUrlLoading(web, "http://www.example.com/page");
        Intent browser = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/page", browser.getDataString());
    }

    @Test
    public void aDownloadedIssueIsReadOfflineWithItsOwnImages() throws Exception {
        main();
        Activity download = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class));
        download.findViewById(R.id.hketDownload).performClick();
        // Six seconds let the issue download finish before the network goes off.
        AppHost.settle(6000);
        AppHost.network(false);
        Activity article = open("paper-list", "1000001");
        // The first folder under iet_text/image/hket is taken as the issue's image folder; the
        // offline page must point its images at files there rather than at the server.
        String folder = "file://" + article.getFilesDir() + "/iet_text/image/hket/" + new File(article.getFilesDir(), "iet_text/image/hket").list()[0] + "/";
        String html = html(article, "1000001");
        assertTrue(html, html.contains("src=\"" + folder + "p1000001-1.png\""));
        assertTrue(html, html.contains("src=\"" + folder + "p1000001-2.png\""));
    }
}
