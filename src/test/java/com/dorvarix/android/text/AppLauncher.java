/*
 * Drives the app screen by screen under Robolectric. run reads the tap list and launches once
 * plainly, then once more if a link is given, handing each launch to follow. follow walks from
 * activity to activity through AppHost. On each screen show prints the texts and saves a PNG, then
 * tap clicks at most one pending view. The tap list and the screen counter are shared by both
 * launches, so numbering carries on and a view tapped in the first launch is not tapped again in
 * the second.
 */
package com.dorvarix.android.text;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android does, with Robolectric as the host (README: the run command):
 * the local server, the manifest's launcher activity, the looper, and each activity the app starts.
 * For each screen it prints the visible texts and writes target/screens/n-Activity.png.
 * <p>
 * -Dlaunch.taps=id,id... : views a person taps, each on the first screen that shows it (e.g. the
 * user guide's close_button). -Dlaunch.uri=http://.../article/id/... : then opens the app again
 * (a later run, the guide already seen) with that link.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Counts screens across both launches; show increments it before use, so the first file is
     * named 1-Activity.png.
     */
    private int screen;
    /**
     * Pending view id names; each is removed after its one click, so later screens never tap it
     * again.
     */
    private final List<String> taps = new ArrayList<String>();

    @Test
    public void run() throws IOException {
        String tapList = System.getProperty("launch.taps", "");
        // The length check matters: splitting an empty string would still give one empty name.
        if (tapList.length() > 0) {
            taps.addAll(Arrays.asList(tapList.split(",")));
        }
        follow(AppHost.launch(null));
        String uri = System.getProperty("launch.uri");
        if (uri != null && uri.length() > 0) {
            follow(AppHost.launch(uri));
        }
    }

    private void follow(Activity activity) throws IOException {
        while (activity != null) {
            AppHost.settle(1500);
            show(activity);
            tap(activity);
            Activity next = AppHost.follow();
            // Stops once nothing new was started and the current screen is staying; if it is
            // finishing, next is null too and the loop ends on its own.
            if (next == null && !activity.isFinishing()) {
                return;
            }
            activity = next;
        }
    }

    private void tap(Activity activity) {
        // Iterates over a copy because the matched name is removed from taps inside the loop; the
        // return limits each screen to one tap.
        for (String name : new ArrayList<String>(taps)) {
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            if (view != null && view.isShown()) {
                System.out.println("  tap " + name);
                taps.remove(name);
                view.performClick();
                AppHost.settle(500);
                return;
            }
        }
    }

    private void show(Activity activity) throws IOException {
        screen++;
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== " + name);
        for (String text : AppHost.visibleTexts(activity)) {
            System.out.println("  " + text.replace('\n', ' '));
            if (text.startsWith("web: file:")) {
                // substring(5) drops the five-character "web: " prefix, leaving the file URI whose
                // path is read as UTF-8.
                String page = new String(Files.readAllBytes(Paths.get(Uri.parse(text.substring(5)).getPath())), "UTF-8");
                // Removes script and style blocks with their content, then every other tag, and
                // collapses whitespace; only the first 400 characters are printed.
                String words = page.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                System.out.println("    " + words.substring(0, Math.min(400, words.length())));
            }
        }
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size, and Bitmap.createBitmap rejects zero
        // dimensions, so no image is written for it.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, name + ".png"));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        }
    }
}
