/*
 * Walks the video tab, a video's page and the player as a device would, with the AppHost server
 * serving the content and its request log showing what was fetched. Helpers build each screen:
 * videoGrid goes from the start to the tab's grid, videoPage and open start a screen from the same
 * intent the app builds, and prepared hands the video view a platform player that has loaded a
 * stream. The player tests find the VideoView and its control bar as the first and second children
 * of the videoview container. They read the server's videoActions list starting from a count taken
 * earlier, so only this run's reports are checked. Simple mode is a shared preference, so every
 * test that changes it puts the saved value back.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.VideoFragment;
import com.dorvarix.android.text.epc.activity.VideoPlayerActivity;
import com.dorvarix.android.text.epc.exoplayer.VideoFragmentWidget;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The video tab, a video's page, and the player with its action reports. */
@RunWith(AppTestRunner.class)
public class VideoTest {

    /**
     * The stream the app builds for video 3000102; the cover, the player and the action-report
     * tests all expect this exact URL.
     */
    private static final String HLS_3000102 =
            "http://video.cdn.example/i/p/3000000/3000102/v3000102_,640x360,.mp4.csmil/master.m3u8";

    private static VideoFragment videoTab(List<Fragment> fragments) {
        for (Fragment f : fragments) {
            // The search is depth first through each fragment's child fragments and returns the
            // first VideoFragment it finds; null means no fragment at any depth was one.
            VideoFragment found = f instanceof VideoFragment ? (VideoFragment) f : videoTab(f.getChildFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The start: splash, first-run guide, main screen. */
    private static FragmentActivity main() {
        return (FragmentActivity) AppHost.mainScreen();
    }

    /** From the start to the video tab's grid. */
    private static RecyclerView videoGrid() {
        FragmentActivity main = main();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        AppHost.settle(1500);
        return (RecyclerView) videoTab(main.getSupportFragmentManager().getFragments()).getView()
                .findViewById(R.id.homelist_recycle_view);
    }

    /** A screen opened with the intent the app builds for it, as a device on Wi-Fi does. */
    private static Activity open(Intent intent) {
        AppHost.server();
        // Network is reported as on before the screen starts, so the screen loads its content at
        // once.
        AppHost.network(true);
        Activity screen = AppHost.start(intent);
        AppHost.settle(1500);
        return screen;
    }

    /** The page of a video, with the intent the video grid builds for a row. */
    private static Activity videoPage(String videoId) {
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> entry = new HashMap<String, Object>();
        // The id goes in as a Long and videoId as a String, matching the entry a grid row puts in
        // the intent.
        entry.put("id", Long.valueOf(videoId));
        entry.put("videoId", videoId);
        list.add(entry);
        return open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("position", 0).putExtra("arraylist", list).putExtra("type", "hket")
                .putExtra("title", "短片區").putExtra("menuHeader", false));
    }

    /** The platform player a device would hand to the video view once the stream is prepared. */
    private static MediaPlayer prepared(String url, int millis) throws IOException {
        // The stream is registered with the given length in milliseconds, so prepare finds media
        // info for it and getDuration gives that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millis, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        return player;
    }

    private static boolean requested(String url) {
        for (String line : AppHost.server().requestLog()) {
            // The space after the URL makes this an exact match on the whole request target, so a
            // longer path or an added query string does not count.
            if (line.startsWith("GET " + url + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every WebView under the given view, depth first; a WebView's own children are not
     * searched.
     */
    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void theVideoTabShowsTheServedVideosNewestFirstAndARowOpensThatVideosPage() {
        RecyclerView grid = videoGrid();
        String[] served = {"三分鐘市評：大市走勢", "財金熱點：減息影響", "新盤消息：東區新盤", "TOPick短片：海濱長廊"};
        // The grid must hold exactly the four served videos, and the loop checks they are in the
        // served order, newest first.
        assertEquals(served.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < served.length; i++) {
            TextView name = (TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            assertEquals(served[i], name.getText().toString());
        }

        // a row first bound in simple mode, without its picture, shows it when bound again with pictures on
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A fresh holder is made outside the grid so its state comes only from the binds below.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(0));
        PreferencesUtils preferences = PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        String mode = preferences.getSimpleMode();
        preferences.setSimpleMode(RuntimeEnvironment.getApplication().getString(R.string.enable));
        // In simple mode, binding row 0 hides the picture area.
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.imgLayout).getVisibility());
        preferences.setSimpleMode(mode);
        // Rebinding the same holder with the saved mode back on must show the picture area again,
        // so binding has to set visibility both ways and not leave it GONE from the earlier bind.
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.imgLayout).getVisibility());

        // Row 1 is 財金熱點：減息影響, video 3000102, so its page must fetch that video's record.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity page = AppHost.follow();
        AppHost.settle(1500);
        assertTrue(requested("http://textapp.news.example/epcapp-app/text-api-epc/online-video/3000102"));
        List<String> texts = AppHost.visibleTexts(page);
        // The page shows the title, the length as 04:05 and the description from the record.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("財金熱點：減息影響", "04:05", "減息對按揭及存款的影響。")));
        assertTrue(page.findViewById(R.id.videoCover).isShown());
    }

    @Test
    public void theCoverOpensThePlayerOnTheVideoOfThePage() {
        Activity page = videoPage("3000102");
        page.findViewById(R.id.videoCoverLayout).performClick();
        Intent intent = AppHost.nextStarted();
        assertEquals(HLS_3000102, intent.getStringExtra("url"));

        FragmentActivity player = (FragmentActivity) open(intent);
        // The player fetches the video's record itself, from its own API host, even though the
        // page passed the URL in the intent.
        assertTrue(requested("http://api.example/epcapp-app/text-api-epc/online-video/3000102"));
        VideoFragmentWidget widget = (VideoFragmentWidget) player.getSupportFragmentManager().getFragments().get(0);
        // The videoview container holds the VideoView as its first child and the control bar as
        // its second.
        VideoView video = (VideoView) ((ViewGroup) widget.getView().findViewById(R.id.videoview)).getChildAt(0);
        assertEquals(HLS_3000102, shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        player.findViewById(R.id.dialog_close).performClick();
        // The close control ends the player screen.
        assertTrue(player.isFinishing());
    }

    @Test
    public void anInlineVideoLinkOfAnArticleOpensThePlayerOnThatVideo() throws IOException {
        main();
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> entry = new HashMap<String, Object>();
        // Entry id 0 with articleId 2000008 is an article whose body holds an inline-video link.
        entry.put("id", 0);
        entry.put("articleId", "2000008");
        list.add(entry);
        Activity article = open(new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("position", 0).putExtra("arraylist", list).putExtra("type", "hket"));
        List<WebView> found = new ArrayList<WebView>();
        webViews(article.getWindow().getDecorView(), found);
        for (WebView web : found) {
            String page = shadowOf(web).getLastLoadedUrl();
            String html = page == null || !page.startsWith("file://") ? ""
                    : new String(Files.readAllBytes(Paths.get(page.substring("file://".length()))), "UTF-8");
            Matcher link = Pattern.compile("href=\"(inline-video:[^\"]+)\"").matcher(html);
            if (link.find()) {
                // The WebViewClient must consume an inline-video link, returning true, and start
                // the player instead of loading the link.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
            }
        }
        Intent intent = AppHost.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity player = (FragmentActivity) open(intent);
        // The inline link names video 3000104, so the player fetches that record and plays its
        // stream.
        assertTrue(requested("http://api.example/epcapp-app/text-api-epc/online-video/3000104"));
        VideoView video = (VideoView) ((ViewGroup) player.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.videoview)).getChildAt(0);
        assertEquals("http://video.newsreader.example/i/p/3000000/3000104/v3000104_,640x360,.mp4.csmil/master.m3u8",
                shadowOf(video).getVideoPath());
    }

    @Test
    public void pauseAndPlayThenTheEndAndTheExitAreReportedInOneSequence() throws IOException {
        FragmentActivity player = (FragmentActivity) open(new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", HLS_3000102).putExtra("label", "3000102 - 財金熱點：減息影響").putExtra("videoZone", true)
                .putExtra("adUrl", "http://ads.example/gampad/ads?iu=/0000000/text_app_video&sz=640x360&output=vast"));
        ViewGroup emVideo = (ViewGroup) player.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.videoview);
        VideoView video = (VideoView) emVideo.getChildAt(0);
        ViewGroup controls = (ViewGroup) emVideo.getChildAt(1);
        // 65000 milliseconds is 65 seconds, which the control bar's fourth child shows as "1:05",
        // minutes without a leading zero.
        MediaPlayer media = prepared(HLS_3000102, 65000);
        shadowOf(video).getOnPreparedListener().onPrepared(media);
        assertEquals("1:05", ((TextView) controls.getChildAt(3)).getText().toString());
        // Reports sent before this point are skipped by starting from this count.
        int before = AppHost.server().videoActions().size();

        // The first control toggles play: the first click pauses, the second resumes.
        controls.getChildAt(0).performClick();
        assertFalse(video.isPlaying());
        controls.getChildAt(0).performClick();
        AppHost.settle(500);
        // Completion is signalled by hand with the same prepared player, then the screen is taken
        // down to cause the exit reports.
        shadowOf(video).getOnCompletionListener().onCompletion(media);
        AppHost.settle(500);
        AppHost.controller(player).pause().stop().destroy();
        AppHost.settle(1000);

        // each report goes out on its own pool thread, so they may arrive in any order: their steps give the sequence
        Map<Integer, String> steps = new TreeMap<Integer, String>();
        for (Map<String, String> action : AppHost.server().videoActions().subList(before, AppHost.server().videoActions().size())) {
            assertEquals("3000102", action.get("videoId"));
            // The TreeMap orders the reports by their step number, so arrival order does not
            // matter.
            steps.put(Integer.valueOf(action.get("actionSteps")), action.get("action") + action.get("actionSteps"));
        }
        // Steps 0 to 4 are, in order, pse, res, fin and two ext reports, all for video 3000102.
        assertEquals("[pse0, res1, fin2, ext3, ext4]", steps.values().toString());
    }

    @Test
    public void inSimpleModeTheVideoPageShowsTheLightPageWhoseTouchOpensThePlayer() {
        PreferencesUtils preferences = PreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        String mode = preferences.getSimpleMode();
        preferences.setSimpleMode(RuntimeEnvironment.getApplication().getString(R.string.enable));
        // The saved mode is put back in finally, so a failed assertion does not leave simple mode
        // on for code that reads the same preferences later.
        try {
            Activity page = videoPage("3000101");
            WebView light = (WebView) page.findViewById(R.id.simpleModeVideo);
            assertTrue(light.isShown());
            assertFalse(page.findViewById(R.id.videoCover).isShown());
            // The light page is loaded as data with a base URL, and its HTML must carry the 簡易模式
            // text.
            assertTrue(shadowOf(light).getLastLoadDataWithBaseURL().data.contains("簡易模式"));
            long now = SystemClock.uptimeMillis();
            // A down then an up at the same point and time make a tap, which must start the player
            // on video 3000101's stream.
            light.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            light.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
            assertEquals("http://video.cdn.example/i/p/3000000/3000101/v3000101_,640x360,.mp4.csmil/master.m3u8",
                    AppHost.nextStarted().getStringExtra("url"));
        } finally {
            preferences.setSimpleMode(mode);
        }
    }
}
