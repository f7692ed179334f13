/*
 * Shows a swipeable run of article and video pages, with optional in-list ads and floating ads.
 * onCreate reads the entries and the start position from the intent. initViewPager builds one
 * ArticleFragment per entry through getFragments, which trims the list to a window around the
 * start page and may move currentPosition. Page changes, the share footer and Back all act on the
 * fragment at currentPosition. When a network is up, initFloatingAd loads up to two floating ads
 * into one container. articleFloating_AdView_switch moves from the first ad to the second, then
 * removes them, on the close button or after a 999-second timer.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.ArticleAdapter;
import com.dorvarix.android.text.epc.base.BaseSlidingMenuFragmentActivity;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleActivity extends BaseSlidingMenuFragmentActivity {

    /**
     * Index of the page shown; getFragments may lower it when it trims pages before it, and the
     * page-change listener keeps it in step with the pager.
     */
    private int currentPosition = 0; //viewpager currentItem Position
    private ArticleAdapter adapter;
    private ViewPager pager;
    /**
     * Entries passed in by the caller; each map is read for an "articleId" or a "videoId" key.
     */
    private ArrayList<Map<String, Object>> output = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();
    private String type = "";
    private LinearLayout footShare;
    private EpcApp application;
    private String title;
    private String headerName;
    private Boolean notificationPush;
    private String notificationCreateTimes;
    private ImageView refresh;
    private String signatureCode;
    private Boolean deeplink;
    /**
     * True when the stored simple-mode setting equals the literal tested in onCreate; in that case
     * initFloatingAd builds no floating ads.
     */
    private Boolean checkSimpleMode;

    private PreferencesUtils preferencesUtils;

    @Override
    public void setContentView() {
        super.setContentView(R.layout.article_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        footShare = (LinearLayout) findViewById(R.id.foot_share);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentPosition = extras.getInt("position");
            output = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("arraylist");
            type = extras.getString("type");
            title = extras.getString("title");
            headerName = extras.getString("headerName", "");
            notificationPush = extras.getBoolean("notificationPush");
            notificationCreateTimes = extras.getString("notificationCreateTimes");
            signatureCode = extras.getString("signatureCode", "");
            // getBoolean gives false for an absent key, so deeplink and notificationPush are
            // non-null whenever extras exist.
            deeplink = extras.getBoolean("deeplink");
            Log.d("test", "output size = " + output.size());

        }
        application = (EpcApp) getApplication();


        preferencesUtils = PreferencesUtils.getInstance(this);
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");

        // Assigned before initFloatingAd, which reads it.
        adUtil = ADUtil.getInstance(this);
        initViewPager(output);

        if (ConnectivityUtil.isConnected(this)) {
            initFloatingAd();

            // The interstitial is requested only when the page was opened from a push notification
            // and a network is up.
            if (notificationPush) {
                adUtil.initInterstitialAd();
            }

        }

        if (article_backButton != null) {
            article_backButton.setTypeface(Typeface.createFromAsset(getAssets(), "hket-icon.ttf"));
            article_backButton.setText(String.valueOf((char) 0xe903));
            // The back button and the refresh button start hidden when menuHeader is true.
            article_backButton.setVisibility((menuHeader ? View.GONE : View.VISIBLE));
            article_backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBackButtonAction();
                }
            });
        }

        refresh = (ImageView) findViewById(R.id.header_refresh);
        if (refresh != null) {
            refresh.setVisibility((menuHeader ? View.GONE : View.VISIBLE));
            refresh.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.header_refresh_button));
            refresh.setClickable(true);
            refresh.setEnabled(true);
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keeps the page the user is on, so the rebuilt pager reopens there.
                    currentPosition = pager.getCurrentItem();
                    pager.removeAllViews();
                    fragments.clear();
                    initViewPager(output);
                }
            });
            // This hides the button after setup whatever menuHeader says, so the click handler
            // above only runs once the button is made visible again.
            refresh.setVisibility(View.GONE);
        }
    }

    private void initViewPager(final ArrayList<Map<String, Object>> output) {
        // getFragments runs first because it can change currentPosition, which setCurrentItem then
        // uses.
        fragments = getFragments(output);
        adapter = new ArticleAdapter(getSupportFragmentManager(), fragments);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition);
        // Keeps one page on each side of the current one alive, so neighbours load ahead while the
        // rest are released.
        pager.setOffscreenPageLimit(1);

        footShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bookmark lists get no footer share; otherwise initFooterShare is called only on
                // the visible fragment whose list index matches the pager's current item.
                if (fragments != null && !type.equalsIgnoreCase("bookmark")) {
                    int i = 0;
                    for (Fragment fragment : fragments) {
                        if (fragment != null && fragment.isVisible()) {
                            if (i == pager.getCurrentItem()) {
                                ((ArticleFragment) fragment).initFooterShare();
                            }
                        }
                        i++;
                    }
                }
            }
        });


        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {


            int old_fragmentPosition = currentPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d("test", "page change");

                // Each page change logs a flip event, then a screen view for the newly selected
                // page.
                application.trackEvent(ArticleActivity.this, getResources().getString(R.string.ga_category_left_right_flip), getResources().getString(R.string.ga_action_content_detail), "");
                currentPosition = position;
                ((ArticleFragment) fragments.get(currentPosition)).sendScreenGA();

                if (type.equalsIgnoreCase("bookmark") == false) {
                    // send the previous page's video times to GA
                    ((ArticleFragment) fragments.get(old_fragmentPosition)).sendVideoTimesGA();
                }

                // Remembered so the next page change can report this page's video times. It starts
                // at the page the pager opened on.
                old_fragmentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private List<Fragment> getFragments(final ArrayList<Map<String, Object>> output) {
        final List<Fragment> fragments = new ArrayList<>();
        // Content-detail ads are inserted only while online and when the ad config has a
        // "PS2_AppTx_Detail_Page" entry whose "enable" flag is true.
        Boolean enableContentDetail = false;
        if (ConnectivityUtil.isConnected(this)) {
            Map<String, Map<String, Object>> adsMap = ADUtil.getInstance(this).getAdsMap();

            if (adsMap != null && !adsMap.isEmpty() && adsMap.containsKey("PS2_AppTx_Detail_Page")) {
                enableContentDetail = (Boolean) adsMap.get("PS2_AppTx_Detail_Page").get("enable");
            }

        }
        int i = 1;

        Log.i("test", "check Id ");
        for (Map<String, Object> entryMap : output) {

            // An entry with an article id gets an article page; otherwise an entry with a video id
            // gets a video page built with the true flag. An entry with neither adds no page but
            // still counts toward the ad spacing.
            if (entryMap.get("articleId") != null) {
                fragments.add(ArticleFragment.newInstence(entryMap.get("articleId").toString(), type, title, headerName, signatureCode));
                Log.i("test", "article Id " + entryMap.get("articleId").toString());
            } else if (entryMap.get("videoId") != null) {
                Log.i("test", "video Id " + entryMap.get("videoId").toString());
                fragments.add(ArticleFragment.newInstence(entryMap.get("videoId").toString(), type, title, true, signatureCode));
            }


            // An "AD" page follows every seventh entry, so with ads on, 14 entries give 16 pages,
            // and the ads sit at indexes 7 and 15.
            if (enableContentDetail && i % 7 == 0) {
                fragments.add(ArticleFragment.newInstence("AD", type, title, "", signatureCode));
            }

            i++;
        }
        // Keeps at most 70 pages after the current one by removing pages from the end: with 200
        // pages and currentPosition 10, 200 - 11 - 70 = 119 are dropped, leaving 81.
        int size_fragments;
        if (currentPosition <= 70) {
            size_fragments = fragments.size() - (currentPosition + 1) - 70;
            Log.d("sortlist", "fragments size " + fragments.size());
            Log.d("sortlist", "currentPosition " + currentPosition);
            if (size_fragments > 0) {
                for (int j = 0; j < size_fragments; j++) {
                    fragments.remove(fragments.size() - 1);
                    Log.d("sortlist", "fragments remove size " + fragments.size());
                }
                Log.d("sortlist", "after fragments size  " + fragments.size());
            }
        } else if (currentPosition > 70) {
            size_fragments = fragments.size() - (currentPosition + 1) - 70;
            Log.d("sortlist", "fragments size " + fragments.size());
            Log.d("sortlist", "currentPosition " + currentPosition);
            if (size_fragments > 0) {
                for (int j = 0; j < size_fragments; j++) {
                    fragments.remove(fragments.size() - 1);
                    Log.d("sortlist", "fragments remove size " + fragments.size());
                }
                Log.d("sortlist", "after fragments size  " + fragments.size());
            }

            // Above 70, the front is trimmed too, so 69 pages stay before the current one, and
            // currentPosition is shifted to match. With 300 pages and currentPosition 100, 129
            // pages are first dropped from the end, then 101 - 70 = 31 from the front, leaving 140
            // pages with the current one at index 69.
            size_fragments = (currentPosition + 1) - 70;
            currentPosition = currentPosition - size_fragments;

            if (size_fragments > 0) {
                for (int j = 0; j < size_fragments; j++) {
                    fragments.remove(0);
                    Log.d("sortlist", "fragments remove first size " + fragments.size());
                }
                Log.d("sortlist", "after fragments size  " + fragments.size());
            }
        }

        return fragments;
    }


    @Override
    protected void onDestroy() {
        Log.d("test", "pagerA in destroy");
        // Removes the pending floating-ad timer so the switch does not run on the views of a
        // destroyed activity.
        if (adViewCountHandler != null && adViewCountRunnable != null)
            adViewCountHandler.removeCallbacks(adViewCountRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only for non-bookmark lists. It first reports the current page's
        // video times, on every press, then closes a custom view if one is shown, or else steps
        // back in the page's browser history. Only when neither applies does the default Back run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (!type.equalsIgnoreCase("bookmark"))) {
            if (fragments != null && fragments.size() != 0) {
                if (fragments.get(currentPosition) != null) {
                    ((ArticleFragment) fragments.get(currentPosition)).sendVideoTimesGA();
                    if (((ArticleFragment) fragments.get(currentPosition)).inCustomView()) {
                        ((ArticleFragment) fragments.get(currentPosition)).hideCustomView();
                        return true;
                    } else if (((ArticleFragment) fragments.get(currentPosition)).mCustomView == null && ((ArticleFragment) fragments.get(currentPosition)).myBrowser != null && ((ArticleFragment) fragments.get(currentPosition)).myBrowser.canGoBack()) {
                        ((ArticleFragment) fragments.get(currentPosition)).myBrowser.goBack();
                        return true;
                    }
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private ADUtil adUtil;
    /**
     * Set in initFloatingAd and reused by both ad listeners and by articleFloating_AdView_switch
     * to place the close button.
     */
    Handler getClosebtnPaddingHandler;

    /**
     * Holds the pending call that switches the floating ad after 999 seconds; onDestroy and the
     * close button cancel it.
     */
    private Handler adViewCountHandler;

    Runnable getClosebtnPaddingRunnable;
    private Runnable adViewCountRunnable;

    /**
     * Each stays null unless its ad type is enabled in initFloatingAd.
     */
    PublisherAdView articleFloatingExpand_AdView = null;
    PublisherAdView articleFloating_AdView = null;


    protected void initFloatingAd() {

        final RelativeLayout floatingAD_Layout = (RelativeLayout) findViewById(R.id.FloatingAD_Layout);
        final RelativeLayout publisherAdView_Floating = (RelativeLayout) findViewById(R.id.publisherAdView_Floating);
        final ImageView adClose = (ImageView) findViewById(R.id.article_ad_close);
        final ArrayList<AdSize> adSize_FloatingExpand = new ArrayList<>();
        final ArrayList<AdSize> adSize_Floating = new ArrayList<>();
        getClosebtnPaddingHandler = new Handler();
        // Posted 100 ms after an ad loads, so both views have been laid out and getHeight returns
        // real sizes. The bottom padding is the container height less half the close icon's
        // height; a 100 px container and a 40 px icon give 80 px.
        getClosebtnPaddingRunnable = new Runnable() {
            @Override
            public void run() {
                adClose.setVisibility(View.VISIBLE);

                adClose.setPadding(0, 0, 0, (publisherAdView_Floating.getHeight() - (adClose.getHeight() / 2)));
            }
        };

        boolean enable_FloatingExpand = false;
        boolean enable_Floating = false;
        final Map<String, Map<String, Object>> adsMap = adUtil.getAdsMap();
        // Both ad keys must be present and simple mode must be off. Otherwise neither ad view is
        // built, both enable flags stay false, and the timer below still starts but finds an empty
        // container.
        if (adsMap != null && adsMap.containsKey("PS2_AppTx_Listing_FloatingExpand") && adsMap.containsKey("PS2_AppTx_Detail_Floating") && !checkSimpleMode) {
                Map<String, Object> adInfo_FloatingExpand = adsMap.get("PS2_AppTx_Listing_FloatingExpand");

                String adUnitPath = adInfo_FloatingExpand.get("adUnitPath").toString();
                enable_FloatingExpand = (Boolean) adInfo_FloatingExpand.get("enable");
                adSize_FloatingExpand.addAll(adUtil.getAdSize(adInfo_FloatingExpand));

                Map<String, Object> adInfo_Floating = adsMap.get("PS2_AppTx_Detail_Floating");

                String adUnitPath1 = adInfo_Floating.get("adUnitPath").toString();
                enable_Floating = (Boolean) adInfo_Floating.get("enable");
                adSize_Floating.addAll(adUtil.getAdSize(adInfo_Floating));

                if (enable_FloatingExpand) {
                    articleFloatingExpand_AdView = adUtil.initPublisherAdView(adUnitPath, adSize_FloatingExpand, new HashMap<String, String>());
                    articleFloatingExpand_AdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adClose.setVisibility(View.VISIBLE);
                            // The expand ad always goes in at index 0 and is shown, so it is the
                            // one the switch hides first.
                            publisherAdView_Floating.addView(articleFloatingExpand_AdView, 0);
                            publisherAdView_Floating.getChildAt(0).setVisibility(View.VISIBLE);
                            getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable, 100L);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }


                    });
                }
                if (enable_Floating) {
                    articleFloating_AdView = adUtil.initPublisherAdView(adUnitPath1, adSize_Floating, new HashMap<String, String>());
                    articleFloating_AdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adClose.setVisibility(View.VISIBLE);
                            int view_index;

                            // The plain floating ad takes index 0 and shows when it arrives first;
                            // if a view is already there, it waits hidden at index 1 for the
                            // switch to reveal it.
                            if (publisherAdView_Floating.getChildCount() == 0) {
                                view_index = 0;
                            } else {
                                view_index = 1;
                            }

                            publisherAdView_Floating.addView(articleFloating_AdView, view_index);

                            if (view_index == 0) {
                                publisherAdView_Floating.getChildAt(view_index).setVisibility(View.VISIBLE);
                            } else {
                                publisherAdView_Floating.getChildAt(view_index).setVisibility(View.GONE);
                            }
                            getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable, 100L);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);
                        }

                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }


                    });
                }

            }


        adViewCountHandler = new Handler();
        // These copies exist because the anonymous classes below can only capture effectively
        // final locals.
        final boolean finalAd_enable_FloatingExpand = enable_FloatingExpand;
        final boolean finalAd_enable_Floating = enable_Floating;
        adViewCountRunnable = new Runnable() {
            @Override
            public void run() {
                articleFloating_AdView_switch(publisherAdView_Floating, floatingAD_Layout, finalAd_enable_FloatingExpand, finalAd_enable_Floating, adClose);
            }
        };
        // 999000 ms is 999 seconds, after which the switch runs once unless cancelled.
        adViewCountHandler.postDelayed(adViewCountRunnable, 999000L);

        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the two-ad case the switch posts the timer again, and the removal after it
                // cancels that post, so after a close click the second ad stays until it is closed
                // itself.
                articleFloating_AdView_switch(publisherAdView_Floating, floatingAD_Layout, finalAd_enable_FloatingExpand, finalAd_enable_Floating, adClose);
                if (adViewCountHandler != null && adViewCountRunnable != null)
                    adViewCountHandler.removeCallbacks(adViewCountRunnable);

            }
        });
    }

    public void articleFloating_AdView_switch(RelativeLayout publisherAdView_Floating, RelativeLayout floatingAD_Layout, Boolean enable_FloatingExpand, Boolean enable_Floating, ImageView adClose) {
        int child_count;
        int visibility;
        // An empty container makes this a no-op.
        if (publisherAdView_Floating.getChildCount() != 0) {
            child_count = publisherAdView_Floating.getChildCount();
            visibility = publisherAdView_Floating.getChildAt(0).getVisibility();
            // With two ads and the first one showing, the first is hidden and the second shown,
            // the close button is repositioned, and the 999-second timer restarts. In any other
            // state (one ad, or the first already hidden), every ad view is removed and the
            // container, its layout, the close button and both pending runnables are cleared.
            if (child_count == 2 && visibility == View.VISIBLE) {
                publisherAdView_Floating.getChildAt(0).setVisibility(View.GONE);
                publisherAdView_Floating.getChildAt(1).setVisibility(View.VISIBLE);
                getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable, 100L);
                adViewCountHandler.postDelayed(adViewCountRunnable, 999000L);

            } else {
                publisherAdView_Floating.removeAllViews();
                publisherAdView_Floating.setVisibility(View.GONE);
                floatingAD_Layout.setVisibility(View.GONE);
                adClose.setVisibility(View.GONE);
                getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
                adViewCountHandler.removeCallbacks(adViewCountRunnable);

            }
        }
    }

    /**
     * Returns false instead of null when the activity was started without extras.
     */
    public Boolean getNotificationPush() {
        if (notificationPush != null) {
            return notificationPush;
        }

        return false;
    }

    public Boolean getDeeplink() {
        if (deeplink != null) {
            return deeplink;
        }

        return false;
    }

    /**
     * May be null when the intent carried no such extra.
     */
    public String getNotificationCreateTimes() {
        return notificationCreateTimes;
    }

}
