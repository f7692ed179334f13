/*
 * Holds ad configuration and drives Google Ad Manager banner and interstitial ads. The static
 * adsMap, keyed by zoneId, is filled once, either from a local list or from AdAsyncTask in the
 * background. getAdSize and initPublisherAdView turn an entry into a loaded banner view.
 * initInterstitialAd looks up one fixed zone and, if it is enabled, starts a loop:
 * showInterstitial, then startAdRequest, then a one-second CountDownTimer that calls
 * showInterstitial again. The loop repeats until the ad loads and is shown, or until the listener
 * drops mInterstitialAd. The singleton keeps the first Context it was given.
 */
package com.dorvarix.android.text.epc.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.dorvarix.android.text.epc.base.AdAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ADUtil {

    /**
     * This map is static, so every instance shares it. Both loaders skip work when it is
     * non-empty, so the first source to fill it wins. A later entry with the same zoneId
     * overwrites an earlier one.
     */
    public static Map<String, Map<String, Object>> adsMap = new HashMap<>();
    public static String CHANNEL = "Channel";
    public static String SECTION = "Section";

    public ArrayList<Map<String, Object>> adList = new ArrayList<>();
    private CountDownTimer mCountDownTimer;

    private static ADUtil adUtil;
    private Context mContext;
    public PublisherInterstitialAd mInterstitialAd;
    LocalFileUtil localFileUtil;

    private long mTimerMilliseconds;
    private boolean mAdIsLoading;
    /**
     * The delay, in milliseconds, between checks of whether the interstitial has loaded.
     */
    private static final long InterstitialAd_startTime = 1000;
    public boolean checkAdIsLoading = true;

    public String callerClassName;
    public boolean onKeyPass = false;
    public boolean extendAdControll = false;

    public ADUtil(Context context) {
        mContext = context;
    }
    private Location currentlocation;


    /**
     * Synchronized so concurrent first calls create only one instance. Contexts passed on later
     * calls are ignored.
     */
    public static synchronized ADUtil getInstance(Context context) {
        if (adUtil == null) {
            adUtil = new ADUtil(context);
        }
        return adUtil;
    }

    public void setextendAdControll(boolean b){
        this.extendAdControll = b;
    }

    public boolean getextendAdControll(){
        return this.extendAdControll;
    }
    /**
     * Runs only while adsMap is empty. Each entry must carry a String zoneId. Any exception while
     * reading is printed and swallowed, which leaves the map partly filled or empty.
     */
    public void getADList(){
        if(adsMap.size()==0) {
            Log.i("test", "AdList" + adList.size());
            try {

                List<Map> adListMap = (List<Map>) (List) localFileUtil.GetList("ad");
                for (Map m : adListMap) {
                    adsMap.put((String) m.get("zoneId"), m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initAdsMap(){
        Log.d("test","init ad map");
        try {
            if(adsMap.size() == 0){
                // The callback fills adsMap when the task completes, so the map can still be empty
                // when initAdsMap returns. Without a connection the task is never started.
                AdAsyncTask adAsyncTask = new AdAsyncTask(new AdAsyncTask.AdAsyncCallback() {
                    @Override
                    public void call(ArrayList<Map<String, Object>> list) {
                        if(list!= null && list.toString().equalsIgnoreCase("") == false){
                            for(Map m: list){
                                adsMap.put((String) m.get("zoneId"), m);
                            }
                        }
                    }
                });

                if(ConnectivityUtil.isConnected(mContext)){
                    adAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Map<String,Map<String, Object>> getAdsMap(){
        return adsMap;
    }

    /**
     * Parses WxH sizes separated by commas. For example, "320x50" gives one AdSize(320,50), and
     * "320x50,300x250" gives two. A null map gives an empty list. A missing size key, or a part
     * that is not two integers, throws.
     */
    public ArrayList<AdSize> getAdSize(Map<String, Object> m){
        ArrayList<AdSize> adSizes = new ArrayList<AdSize>();

        if(m!= null) {
            if (!(m.get("size").toString().contains(","))) {
                String[] adSizeSet = m.get("size").toString().split("x");
                AdSize adSize = new AdSize(Integer.parseInt(adSizeSet[0]), Integer.parseInt(adSizeSet[1]));
                adSizes.add(adSize);
            } else {
                String[] adSizes_str = m.get("size").toString().split(",");

                for (String adSize_str : adSizes_str) {
                    String[] adSizeSet = adSize_str.toString().split("x");
                    AdSize adSize = new AdSize(Integer.parseInt(adSizeSet[0]), Integer.parseInt(adSizeSet[1]));
                    adSizes.add(adSize);
                }
            }
        }
        return adSizes;
    }


    /**
     * Builds a banner that fills the parent's width, wraps its height and is centered horizontally
     * in a RelativeLayout, then starts loading it at once. targetingString must not be null. Each
     * of its entries becomes a custom targeting key/value. FOCUS_BLOCK_DESCENDANTS keeps the ad's
     * inner views from taking focus.
     */
    public PublisherAdView initPublisherAdView(String adUnitPath, ArrayList<AdSize> adSizes, Map<String,String> targetingString){
        PublisherAdView publisherAdView = new PublisherAdView(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        publisherAdView.setLayoutParams(layoutParams);
        publisherAdView.setAdUnitId(adUnitPath.toString());
        publisherAdView.setAdSizes(adSizes.toArray(new AdSize[adSizes.size()]));
        PublisherAdRequest publisherAdRequest;

        if(!targetingString.isEmpty()){
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
            for(String key : targetingString.keySet()){
                builder.addCustomTargeting(key,targetingString.get(key).toString());
            }
            publisherAdRequest = builder.build();
        }else{
            publisherAdRequest = new PublisherAdRequest.Builder().build();
        }


        publisherAdView.loadAd(publisherAdRequest);
        publisherAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        return publisherAdView;

    }

    public void initInterstitialAd() {
        try {
            Map<String, Map<String,Object>> adsMap = getAdsMap();
            if(adsMap.isEmpty() == false){
                Map<String,Object> interAd = adsMap.get("PS2_AppTx_Homepage_Opening");
                if(interAd!=null) {
                    // The enable value must be a Boolean, or the cast throws. The outer catch then
                    // prints the error and no ad is requested.
                    boolean isEnable = (boolean) interAd.get("enable");
                    String ad_id = interAd.get("adUnitPath").toString();

                    if (isEnable) {
                        mInterstitialAd = new PublisherInterstitialAd(mContext);
                        mInterstitialAd.setAdUnitId(ad_id);
                    }
                    // Disabled, with no interstitial made before: nothing to request or show.
                    if (mInterstitialAd == null) {
                        return;
                    }

                    // onAdClosed and onAdFailedToLoad drop the interstitial, which ends the
                    // polling loop because startAdRequest does nothing while mInterstitialAd is
                    // null. onAdLoaded clears the loading flag so that the next timer finish shows
                    // the ad.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            checkAdIsLoading = false;
                            if(mInterstitialAd!=null)
                                mInterstitialAd = null;
                        }

                        @Override
                        public void onAdLoaded() {
                            checkAdIsLoading = false;
                            mAdIsLoading = false;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            checkAdIsLoading = false;
                            mAdIsLoading = false;
                            if(mInterstitialAd!=null)
                                mInterstitialAd = null;
                        }
                    });

                    // The ad is rarely loaded yet, so showInterstitial usually calls
                    // startAdRequest again. Because mAdIsLoading is already true, that call issues
                    // no second loadAd and only restarts the one-second timer.
                    startAdRequest();
                    showInterstitial();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels any earlier countdown so that only one timer is running. Ticks every 50 ms record
     * the remaining time, and the finish calls showInterstitial.
     */
    private void createTimer(final long milliseconds) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(milliseconds, 50) {
            @Override
            public void onTick(final long millisUntilFinished) {
                mTimerMilliseconds = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                showInterstitial();
            }
        };
    }

    private void showInterstitial() {
        // Show the ad if it's ready. Otherwise request it again.
        try {
            // Once the ad is shown, no timer is restarted, so the loop stops here.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                startAdRequest();
            }
        } catch (Exception e) {
            Log.e("ADUtil","showInterstitial startAdRequest error : "+e.toString());
        }
    }

    /**
     * Starts a new ad request, if necessary.
     */
    private void startAdRequest() {
        if (mInterstitialAd != null) {
            // mAdIsLoading stops a second loadAd while one is in flight. An ad that is already
            // loaded is not requested again.
            if (!mAdIsLoading && !mInterstitialAd.isLoaded()) {
                mAdIsLoading = true;
                checkAdIsLoading = true;
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
            resumeAdRequest(InterstitialAd_startTime);
        }
    }

    private void resumeAdRequest(long milliseconds) {
        mTimerMilliseconds = milliseconds;
        createTimer(milliseconds);
        mCountDownTimer.start();
    }

    public LinkedHashMap<Integer,Map<String,Object>> adListMap = new LinkedHashMap<>();

    /**
     * Each slot is shifted by its index in the array, because every earlier ad pushes later list
     * items down one place. For example, a list of size 20 with slots {3,8,25} gives 3+0=3 and
     * 8+1=9. Slot 25 is skipped because 20 is not greater than 25.
     */
    public ArrayList<Integer> getListADPosition(int newListSize, int[] one_position_ad){
        ArrayList<Integer> adPositions = new ArrayList<Integer>();
        for(int i = 0;i<one_position_ad.length;i++) {
            if (newListSize > one_position_ad[i]){
                adPositions.add(one_position_ad[i]+i);
            }
        }
        return adPositions;
    }

    ArrayList<String[]> one_position_ad = new ArrayList<>();
    ArrayList<String[]> two_position_ad = new ArrayList<>();
    ArrayList<String[]> four_position_ad = new ArrayList<>();



}
