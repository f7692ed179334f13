/*
 * Drives the app's start the way a device does, through the shared AppHost helpers: launch with or
 * without a link, settle for 1.5 seconds of app time, then follow the screen that was started.
 * throughGuide is the first-run path (splash, guide, main screen) that the first two tests build
 * on. The deep-link test needs that earlier run so that its later launch skips the guide and lands
 * on the main screen. The last test checks that leaving the splash early starts nothing.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorvarix.android.text.AppHost;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.epc.activity.ArticleActivity;
import com.dorvarix.android.text.epc.activity.MainActivity;
import com.dorvarix.android.text.epc.activity.UserGuildeActivity;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.Map;

/** The start as Android does it: splash, first-run guide, main screen; a deep link on a later run. */
@RunWith(AppTestRunner.class)
public class StartTest {

    private static Activity throughGuide() {
        AppHost.launch(null);
        AppHost.settle(1500);
        Activity guide = AppHost.follow();
        assertEquals(UserGuildeActivity.class, guide.getClass());
        // Only closing the guide moves the start on, and the next settle gives the following
        // screen time to start before follow returns it.
        guide.findViewById(R.id.close_button).performClick();
        AppHost.settle(1500);
        return AppHost.follow();
    }

    @Test
    public void splashThenGuideThenMainWithTheServedMenuAndHeadlines() {
        Activity main = throughGuide();
        assertEquals(MainActivity.class, main.getClass());
        List<String> texts = AppHost.visibleTexts(main);
        // The list's text is the failure message, so a missing menu entry or headline shows
        // everything that was on screen.
        assertTrue(texts.toString(), texts.contains("即時新聞"));
        assertTrue(texts.toString(), texts.contains("港鐵新線下月通車 沿線商戶料受惠"));
    }

    @Test
    public void deepLinkOnALaterRunOpensThatArticle() {
        Activity main = throughGuide();
        main.finish();
        // The guide has already been passed once, so this launch is a later run and must go to the
        // main screen first.
        AppHost.launch("http://textapp.example/article/2000003/some-title");
        AppHost.settle(1500);
        assertEquals(MainActivity.class, AppHost.follow().getClass());
        Intent article = AppHost.nextStarted();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Map<String, Object> entry = (Map<String, Object>) ((List<?>) article.getSerializableExtra("arraylist")).get(0);
        assertEquals("2000003", entry.get("articleId"));
        // The link starts exactly one article; a second nextStarted finding nothing shows no
        // duplicate start.
        assertNull(AppHost.nextStarted());

        // a link that ends right after /article/ still starts the app
        AppHost.launch("http://textapp.example/article/");
        AppHost.settle(1500);
        assertEquals(MainActivity.class, AppHost.follow().getClass());
    }

    @Test
    public void backOnTheSplashBeforeItsSecondEndsStartsNothing() {
        Activity splash = AppHost.launch(null);
        splash.onBackPressed();
        // Back is pressed and the splash is torn down before its delay ends; settling past that
        // delay must still start no screen.
        AppHost.controller(splash).pause().stop().destroy();
        AppHost.settle(1500);
        assertNull(AppHost.nextStarted());
    }
}
