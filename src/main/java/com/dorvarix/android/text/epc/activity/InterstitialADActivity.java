/*
 * Shows a full-screen interstitial ad on a black screen and then opens MainActivity with
 * "tabsReplace" set to true. onCreate reads the "PS2_AppTx_Homepage_Opening" entry from the ADUtil
 * ads map. If that entry is enabled, it builds the ad and starts a load; otherwise it navigates at
 * once. A one-second timer keeps checking until the ad has loaded and then shows it. After a load,
 * a ten-second timer forces navigation if the ad has not been closed. The flags onAdClosed_btn and
 * LoadingFalid make each navigation path fire at most once.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InterstitialADActivity extends Activity{

    /**
     * Created in initInterstitialAd. startAdRequest calls isLoaded on it, so initInterstitialAd
     * must run first.
     */
    private PublisherInterstitialAd mInterstitialAd;

    /**
     * True while a load is in flight. It is cleared by onAdLoaded or onAdFailedToLoad, so
     * startAdRequest never issues a second loadAd during a load.
     */
    private boolean mAdIsLoading;
    /**
     * One-second polling timer that shows the ad or retries the load.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Ten-second fallback timer started once the ad has loaded.
     */
    private CountDownTimer mCloseAd;
    /**
     * Time left on the polling timer, updated every 50 ms tick and reset by resumeAdRequest.
     */
    private long mTimerMilliseconds;

    /**
     * Polling interval in milliseconds between checks for a loaded ad.
     */
    private static final long InterstitialAd_startTime = 1000;


    private RelativeLayout Main_layout;
    private ADUtil AdUtil;
    private ArrayList<Map<String, Object>> AdList;
    /**
     * Shared by onAdClosed and the fallback timer, so MainActivity is started only once between
     * them.
     */
    private boolean onAdClosed_btn = false;
    /**
     * Makes a failed load navigate only once, even if the failure callback fires again.
     */
    private boolean LoadingFalid = false;


    /**
     * Ad settings keyed by placement name; each placement map carries an "enable" entry.
     */
    public Map<String, Map<String,Object>> adsMap = new HashMap<String,Map<String,Object>>();

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Main_layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        Main_layout.setLayoutParams(params);
        Main_layout.setBackgroundColor(Color.BLACK);
        this.setContentView(Main_layout);


        AdUtil = ADUtil.getInstance(this);

        AdList = new ArrayList<Map<String, Object>>();


        AdUtil.initAdsMap();

        adsMap = AdUtil.getAdsMap();

        if (adsMap.size()!=0){
            Map<String,Object> adMap = adsMap.get("PS2_AppTx_Homepage_Opening");
            Log.i("test", "adMap : "+adMap.toString());

            // The ad path is taken only when "enable" holds Boolean true; any other value, such as
            // the string "true", takes the else branch.
            if(adMap.get("enable").equals(true)) {


                    initInterstitialAd();

                    startAdRequest();



            } else{

                // go next page
                intentToActivity();

            }

        }

    }


    /**
     * Cancels any earlier timer first, so only one polling timer runs at a time.
     */
    private void createTimer(long milliseconds) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(milliseconds, 50) {

            @Override
            public void onTick(long millisUntilFinished) {
                mTimerMilliseconds = millisUntilFinished;

            }

            @Override
            public void onFinish() {
                // Runs once the interval has elapsed, which is one second after the last
                // resumeAdRequest.
                showInterstitial();
            }
        };
    }

    /** Show the ad if it's ready. Otherwise request it again. */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {

            // not loaded yet
            startAdRequest();
        }
    }


    /** Start loading the interstitial ad if it is neither loading nor loaded,
     *  then restart the countdown timer.
     */
    private void startAdRequest() {
        // Either way the timer is restarted. For example, if a load takes 2.5 s, the check at 1 s
        // and the one at 2 s only re-arm the timer, and the check at 3 s shows the ad.
        if (!mAdIsLoading && !mInterstitialAd.isLoaded()) {
            mAdIsLoading = true;

            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
        resumeAdRequest(InterstitialAd_startTime);
    }


    /** Restart the countdown timer with the given duration. */
    private void resumeAdRequest(long timerMilliseconds) {
        mTimerMilliseconds = timerMilliseconds;
        createTimer(mTimerMilliseconds);
        mCountDownTimer.start();
    }


    private void initInterstitialAd() {

        mInterstitialAd = new PublisherInterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.publisher_interstitial_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {

                // Set before navigating so the 10-second fallback in onAdLoaded does not start
                // MainActivity a second time, and skipped when that fallback has already left.
                if (!onAdClosed_btn) {
                    onAdClosed_btn = true;
                    intentToActivity();
                }
            }

            @Override
            public void onAdLoaded() {
                mAdIsLoading = false;

                if (mCloseAd!=null) {
                    mCloseAd.cancel();
                }

                // If neither the user nor the ad closes it within 10000 ms of loading, onFinish
                // leaves for MainActivity.
                mCloseAd =  new CountDownTimer(10000, 50) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        if ( ! onAdClosed_btn ) {
                            onAdClosed_btn = true;
                            intentToActivity();
                        }

                    }
                };


                mCloseAd.start();



            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                if (!LoadingFalid) {
                    LoadingFalid = true;
                    intentToActivity();
                }

                // Cleared after navigating, so a later startAdRequest may try loading again if
                // this screen is still alive.
                mAdIsLoading = false;
            }

        });
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The retry and fallback timers end with the screen.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mCloseAd != null) {
            mCloseAd.cancel();
        }
    }

    /**
     * finish() removes this screen from the back stack, so Back in MainActivity does not return to
     * the ad.
     */
    public void intentToActivity(){
        Intent intent = new Intent(InterstitialADActivity.this, MainActivity.class);
        intent.putExtra("tabsReplace",true);
        startActivity(intent);
        finish();

    }




}
