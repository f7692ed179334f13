/*
 * Gives tests and the launcher one way to run the app under Robolectric. The local server is
 * started once per JVM and installed as proxy; launch opens the manifest's launcher activity, and
 * start/follow open each activity the app asks for in turn. front and controllers record which
 * screen is in front, so start can pause and stop it as a device would; newProcess clears them
 * together with the app's own statics. settle advances the main looper's clock while giving
 * background threads real time.
 */
package com.dorvarix.android.text;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

/**
 * The host's part, shared by the launcher and the tests: the local server as the JVM's proxy, the
 * launcher activity of the manifest, the main looper run as a device runs it, and the activities
 * that the app starts, followed one after another.
 */
public final class AppHost {

    /**
     * Created lazily by server() and kept for the whole JVM.
     */
    private static LocalServer server;
    /** The activity in front, which the next started one covers. */
    private static Activity front;
    /**
     * Maps each activity opened by start to its controller, so the next start can drive the
     * previous one and controller() can hand it out.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();

    private AppHost() {
    }

    /** Starts the local server once per JVM and points http and https (CONNECT) at it. */
    public static synchronized LocalServer server() {
        if (server == null) {
            try {
                // The data folder is resolved against the JVM's working directory.
                server = LocalServer.start(new File("stubs/localserver/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.installAsProxy();
        }
        return server;
    }

    /**
     * A new process of the app: the statics a process would start without (the app's settings object,
     * the activity counters, the host's own record of the screens) are cleared; Robolectric keeps
     * statics for the whole JVM.
     */
    public static void newProcess() {
        try {
            // Clearing the singleton field makes the next getInstance build a new settings object;
            // these field names must match the classes' own fields, or an IllegalStateException
            // follows.
            Field settings = PreferencesUtils.class.getDeclaredField("preferencesUtils");
            settings.setAccessible(true);
            settings.set(null, null);
            for (String counter : new String[] {"resumed", "paused", "started", "stopped"}) {
                Field count = LifecycleHandler.class.getDeclaredField(counter);
                count.setAccessible(true);
                // Field.set unboxes the 0, which assumes the counters are int fields.
                count.set(null, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        front = null;
        controllers.clear();
    }

    /** A port on this machine that nothing listens on: as the proxy's port, a server out of reach. */
    public static String deadPort() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes when the block ends, so
        // nothing listens on the returned port.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            return String.valueOf(closed.getLocalPort());
        }
    }

    /** The device's network: connected over Wi-Fi, or (false) none at all. */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi off the active network is null, which reads as no connection.
        NetworkInfo info = wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(info);
        if (wifi) {
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        }
    }

    /** The MAIN/LAUNCHER activity of the manifest, opened with the given deep link when there is one. */
    public static Activity launch(String deepLink) {
        // The proxy and Wi-Fi are in place before the activity starts, so its first requests can
        // reach the server.
        server();
        network(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (deepLink != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deepLink));
        }
        return start(intent);
    }

    /** The start of most jobs: the launcher's splash, the first-run guide closed, then the main screen. */
    public static Activity mainScreen() {
        launch(null);
        settle(1500);
        // The guide is the activity the splash started, reached through follow after the first
        // settle.
        follow().findViewById(R.id.close_button).performClick();
        settle(1500);
        return follow();
    }

    /**
     * Creates, starts and resumes the activity the intent names, then lets it settle. As on a device,
     * the activity in front is paused first, then stopped, and destroyed when it has finished.
     */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Lifecycle order mirrors a device: the old activity pauses, the new one is created
            // and resumed, then the old one stops, and it is destroyed only if it finished.
            ActivityController<? extends Activity> previous = front == null ? null : controllers.get(front);
            // An activity already destroyed is left alone.
            if (previous != null && !front.isDestroyed()) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            if (previous != null && !front.isDestroyed()) {
                previous.stop();
                if (front.isFinishing()) {
                    previous.destroy();
                }
            }
            front = controller.get();
            settle(300);
            return front;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller of an activity that start() opened, to drive its lifecycle as the system does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /**
     * Runs the main looper for the given time of the app's clock, in small steps, and gives the
     * background threads (AsyncTask, downloads) real time to answer in between.
     */
    public static void settle(long millis) {
        // Steps are at least 50 ms, e.g. 1500 gives 31 steps of 50 ms of clock time with 10 ms of
        // real sleep after each.
        long step = Math.max(50, millis / 200);
        for (long done = 0; done <= millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final idle runs whatever became due at the end.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        // Robolectric removes the intent it returns, so each started activity is handed out once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Follows the next started activity, or returns null when the app started none. */
    public static Activity follow() {
        Intent next = nextStarted();
        // An intent without a component, such as one resolved only by action, gives null too.
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** The name (R.id.name) of each row from the given position on, bound by the app's adapter; "" for a row without one. */
    public static List<String> rowNames(RecyclerView list, int from) {
        // Holders are created and bound outside any layout, so every row from from onwards is
        // read, whether or not it is on screen.
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = from; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView name = (TextView) holder.itemView.findViewById(R.id.name);
            names.add(name == null ? "" : name.getText().toString());
        }
        return names;
    }

    /** The texts a person sees on the screen, in tree order; a web view gives "web: " and the URL it loaded. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // A web view is still walked below as a view group, so its children are visited too.
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null) {
                texts.add("web: " + url);
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and others trimmed; edit fields count, since they are text
            // views.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
