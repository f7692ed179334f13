/*
 * Gives every screen the same lifecycle bookkeeping and a fixed loading pattern. A subclass
 * overrides updateWithConnection to fetch data off the UI thread and setData to show it, and
 * starts an UpdateAsyncTask to run the two in that order. The no-argument setContentView runs
 * after registration, so the layout exists before any subclass code that follows super.onCreate.
 */
package com.dorvarix.android.text.base;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorvarix.android.text.AppManager;
import com.dorvarix.android.text.util.NetworkStateUtils;

/**
 * Root of the app's screens. onCreate registers the activity with AppManager and calls the
 * no-argument setContentView() hook, so a subclass has its layout in place as soon as
 * super.onCreate returns. The other protected and public methods are hooks that subclasses
 * override; by default they do nothing.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the AppCompat setup is done before the layout hook.
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        setContentView();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so finishAllActivity no longer sees this activity.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Sets the screen's layout, normally with super.setContentView(R.layout.x). Called from
     * onCreate.
     */
    public void setContentView() {
    }

    /**
     * Hook for refreshing whatever the screen shows about the network state.
     */
    protected void updateNetworkState() {
    }

    /**
     * Hook for adjusting the sign-in part of the given activity's views.
     */
    protected void setLoginView(Activity a) {
    }

    /**
     * Loads the screen's data. Runs on a background thread from UpdateAsyncTask, which passes
     * whether the device is connected.
     */
    public void updateWithConnection(boolean connection) {
    }

    /**
     * Binds the data loaded by updateWithConnection to the views. Runs on the UI thread after it.
     */
    public void setData() {
    }

    /**
     * Runs updateWithConnection in the background and then setData on the UI thread.
     */
    public class UpdateAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The connectivity check is made on the background thread when the task runs and
            // passed in, so a subclass does not have to check it itself.
            updateWithConnection(NetworkStateUtils.isInternetConnected(BaseActivity.this));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only after doInBackground returns, so whatever updateWithConnection stored is
            // in place. As an inner class, the task is tied to this activity instance.
            setData();
        }
    }
}
