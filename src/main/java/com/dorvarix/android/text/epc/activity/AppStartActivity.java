/*
 * Shows a splash screen for one second, then sends the user either to the user guide or to the
 * main screen, and finishes itself. onStart reads any link the activity was opened with, and
 * CheckUrl pulls an article id from it into articleId and deeplink. intentToActivity later copies
 * those into the MainActivity intent. Because onStart runs well before the one-second timer ends,
 * the id is parsed before it is needed. When a network is up, the timer first has LocalFileUtil
 * save three named text files.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

public class AppStartActivity extends Activity {
    private final String TAG = AppStartActivity.class.getSimpleName();

    private CountDownTimer getGPSStatusTimer;
    private CountDownTimer timer;


    //gps
    private final int MIN_TIME_BW_UPDATES = 1000;
    private final int MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    private double currentLatitude = 0;
    private double currentLongitude = 0;
    private boolean check_Timer_runnable = false;

    private AlertDialog locationMsg;

    /**
     * Set only by CheckUrl; both stay null when the activity was opened without an article link.
     */
    private String articleId;
    private Boolean deeplink;

    private PreferencesUtils preferencesUtils;

    @Override
    protected void onStart() {
        super.onStart();


        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        // Only links whose text contains "/article/" change any state; any other link is just
        // logged.
        if (data != null) {
            CheckUrl(data);
            Log.d("deepLink", "data = " + data.toString());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcomeview);

        // Fires once after 1000 ms, unless the splash is destroyed first. The ticks every 100 ms do
        // nothing.
        timer = new CountDownTimer(1000L, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (ConnectivityUtil.isConnected(getApplicationContext())) {
                    Log.d(TAG, "get menu");

                    LocalFileUtil localFileUtil = new LocalFileUtil(AppStartActivity.this);
                    localFileUtil.SaveTxt("user-download-info");
                    localFileUtil.SaveTxt("paper-info");
                    localFileUtil.SaveTxt("custom-tab");
                }


                // Runs whether or not the saves above were attempted, so the app still moves on
                // when offline.
                intentToActivity();

            }
        };
        timer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from starting another activity after this one is gone, for
        // example when the user leaves during the splash.
        timer.cancel();
    }


    public void showUserGuideline() {
        final Intent i = new Intent(AppStartActivity.this, UserGuildeActivity.class);
        startActivity(i);
    }

    public void intentToActivity() {
        // Closes any dialog still held in locationMsg before this activity finishes.
        if (locationMsg != null) locationMsg.dismiss();

        Intent intent;
        // A missing "userGuideline" flag counts as false, so a fresh install goes to the guide
        // first; that path passes on no article id.
        boolean show_user_guide = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("userGuideline", false);
        if (!show_user_guide) {
            showUserGuideline();
        } else {
            intent = new Intent(this, MainActivity.class);
            if (articleId != null) {
                intent.putExtra("articleId", articleId);
            }

            if (deeplink != null) {
                if (deeplink) {
                    intent.putExtra("deeplink", deeplink);
                }
            }
            startActivity(intent);
        }
        // Finishes on both paths, so Back from the next screen does not return to the splash.
        AppStartActivity.this.finish();
    }

    public void CheckUrl(Uri data) {
        String path;
        String[] separated;
        // For data ending in "/article/12345/some-title", splitting on "/article/" gives
        // "12345/some-title", and splitting that on "/" gives "12345", which becomes articleId. A
        // link ending right at "/article/" yields an empty id with deeplink still true.
        if (data.toString().contains("/article/")) {
            path = data.toString();
            // -1 keeps an empty part after a link that ends at "/article/".
            separated = path.split("/article/", -1);
            separated = separated[1].split("/");
            articleId = separated[0];
            deeplink = true;
            Log.d("deeplink", separated[0]);
        }
    }


    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // True only when an active network exists and reports itself connected; no active network
        // gives false.
        return info != null && info.isConnected();
    }
}
