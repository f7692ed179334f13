/*
 * Keeps one lazily created instance holding a stack of live activities. Every method that touches
 * the stack is synchronized, so threads see a single list. Activities are added and removed as
 * objects, never popped in order. finishAllActivity is the one step that acts on them, and AppExit
 * runs it before ending the process.
 */
package com.dorvarix.android.text;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Process-wide register of the open activities. BaseActivity adds each activity when it is
 * created and removes it when it is destroyed, so AppExit can finish every one of them.
 */
public class AppManager {

    private static final String TAG = "AppManager";

    /**
     * Created on the first getAppManager call and kept for the life of the process.
     */
    private static AppManager instance;

    private final Stack<Activity> activityStack = new Stack<Activity>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        // Removes the first equal entry; an activity added twice keeps its other entry.
        activityStack.remove(activity);
    }

    /**
     * Finishes every registered activity that is still running and empties the register.
     */
    public synchronized void finishAllActivity() {
        // A copy is walked because a finishing activity may unregister itself at once.
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            // Activities already finishing are skipped, so finish is not called on them twice.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared here rather than by each onDestroy, so the register is empty as soon as the call
        // returns.
        activityStack.clear();
    }

    /**
     * Closes the app: finishes all open activities, then ends the process.
     */
    public void AppExit(Context context) {
        try {
            finishAllActivity();
            // killProcess ends the process right after the finish calls have been made.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Log.e(TAG, "exit failed", e);
        }
    }
}
