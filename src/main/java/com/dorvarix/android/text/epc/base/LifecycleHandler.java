/*
 * Tracks whether any activity of the app is visible or in the foreground by counting lifecycle
 * callbacks in static counters shared by all instances. The counts change only while an instance
 * is registered for activity lifecycle callbacks.
 */
package com.dorvarix.android.text.epc.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("lifecyclehandler", "paused application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Log.w("lifecyclehandler", "resumed application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
        Log.w("lifecyclehandler", "started application is visible: " + (started > stopped));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        Log.w("lifecyclehandler", "stopped application is visible: " + (started > stopped));
    }

    /**
     * Visible while more activities have started than stopped; when switching from A to B, B
     * starts before A stops, e.g. started 2 and stopped 1, so the check stays true.
     */
    public static boolean isApplicationVisible() {
        return started > stopped;
    }

    /**
     * In the foreground while resumes outnumber pauses; A pauses before B resumes, so this check
     * briefly reads false during a switch.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
}
