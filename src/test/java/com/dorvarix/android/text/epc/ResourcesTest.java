/*
 * Checks the app's resources inside a bare AppCompatActivity themed with AppTheme. Every file in
 * the layout source folder is looked up by name and inflated, and failures are collected rather
 * than thrown. Views from the flip and video library R classes are then resolved through a
 * fullscreen-ad dialog and a FullscreenVideoLayout.
 */
package com.dorvarix.android.text.epc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.video.FullscreenVideoLayout;
import com.dorvarix.android.text.AppTestRunner;
import com.dorvarix.android.text.util.AdUtil;
import com.dorvarix.ps.text.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The app's resources: every layout inflates, and the two other R packages find their views. */
@RunWith(AppTestRunner.class)
public class ResourcesTest {

    private static AppCompatActivity activity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The theme is set before anything is inflated, so theme attributes that the layouts
        // reference can resolve.
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    @Test
    public void everyLayoutOfTheAppInflates() {
        AppCompatActivity activity = activity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<String>();
        // The path is relative to the working directory, so the test must run from the module
        // folder. list() returns null there if the folder is missing, and the loop would then
        // fail.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            // Each failure is recorded rather than thrown, so one run reports every bad layout.
            // Comparing with "[]" prints the whole list in the failure message.
            try {
                assertNotNull(inflater.inflate(id, parent, false));
            } catch (RuntimeException e) {
                failed.add(name + ": " + e);
            }
        }
        // This guards against a wrong or empty folder, which would pass with no failures.
        assertTrue(files.length > 60);
        assertEquals("[]", failed.toString());
    }

    @Test
    public void theFlipAndVideoLibraryPackagesFindTheirViews() {
        AppCompatActivity activity = activity();
        AdUtil.showFullscreenAd(activity, "http://app.newsreader.example/epcapp-app/web/event.html", 100);
        // showFullscreenAd shows a dialog, and ShadowDialog returns the newest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView ad = (WebView) dialog.findViewById(com.dorvarix.android.flip.R.id.adsWebView);
        assertEquals("http://app.newsreader.example/epcapp-app/web/event.html", shadowOf(ad).getLastLoadedUrl());

        // Building the layout inflates its library layout, so ids from the video library's R are
        // found inside it.
        FullscreenVideoLayout video = new FullscreenVideoLayout(activity);
        assertNotNull(video.findViewById(com.android.video.videoplayerlibrary.R.id.vcv_seekbar));
        assertNotNull(video.findViewById(com.android.video.videoplayerlibrary.R.id.resolution720));
    }
}
