/*
 * Shows the home list tab. The list is a RecyclerView filled from a home-list request that
 * RelatedStocksAsyncTask runs on a thread pool and hands back to objectFinish through the
 * AsyncResponse callback. The request starts from lazyLoad when the tab becomes visible, from
 * onResume when the application flags a restart, from pull-to-refresh, and from the offline
 * dialog's retry button. objectFinish builds adOutput_list, a map from list position to fixed-ad
 * settings, and passes it with the segments to a new HomePageRecycleAdapter; it also closes the
 * parent TabFragment's progress dialog. A separate floating banner is wired up by
 * initfloatBannerAD and loaded afterwards by loadfloatBannerAD, whose listener uses the views and
 * handlers prepared there.
 */
package com.dorvarix.android.text.epc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.HomePageRecycleAdapter;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.android.text.util.SystemUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HomePageFragment extends TabBaseFragment implements AsyncResponse {

    /**
     * Argument key under which newInstance stores the title; onCreate reads it back.
     */
    private static final String DATA_NAME = "name";

    private RecyclerView            listRecyclerView;
    private SwipeRefreshLayout      laySwipe;

    private String title = "";
    private Context                 mContext;
    private PreferencesUtils        preferencesUtils;
    private ADUtil                  adUtil;
    LocalFileUtil                   localFile;
    private EpcApp                  application;
    /**
     * Delegate given to each RelatedStocksAsyncTask; inside anonymous listeners plain this would
     * be the listener, so the fragment is kept here.
     */
    private AsyncResponse mAsync = this;
    ArrayList<Map<String, Object>> output = new ArrayList<>();
    private HomePageRecycleAdapter recycleAdapter;
    /**
     * Set from the simple-mode preference; when true, loadfloatBannerAD shows no banner.
     */
    private Boolean checkSimpleMode;

    private Map<String, Object> dateMap;
    private ArrayList<Map<String, Object>> resultList = new ArrayList<>();
    private List<Map<String, Object>> paperDateMap = new ArrayList<>();
    private String today = "";
    private String ptDate = "";
    private String mtDate = "";
    private Boolean refresh = false;
    private FloatingActionButton fab;
    private LinearLayoutManager linearLayoutManager;
    private PublisherAdView mAdView;
    private Runnable dismissBannerRunnable;
    private Handler  bannerHandler, getClosebtnPaddingHandler;
    private RelativeLayout smallBannerLayout,ad_view_layout;
    private Runnable getClosebtnPaddingRunnable;
    private ImageView adClose;

    /**
     * Maps list position to fixed-ad settings for HomePageRecycleAdapter; the same map object goes
     * to every adapter built here, and objectFinish clears and refills it on each result.
     */
    private LinkedHashMap<Integer, Map<String, Object>> adOutput_list = new LinkedHashMap<>();

    private boolean isPrepared;
    /**
     * Built in onCreate and used by every home-list request in this fragment.
     */
    private String homelistUrl;

    public HomePageFragment() {}

    /**
     * Colours go to the base fragment's setters; the title is set directly and also stored in the
     * arguments, since onCreate overwrites title from them and arguments are kept when the system
     * recreates the fragment.
     */
    public static HomePageFragment newInstance(String title, int indicatorColor, int dividerColor, int index, Context mContext) {
        HomePageFragment fragment = new HomePageFragment();
        // send parameter
        fragment.setTitle(title);
        fragment.setIndicatorColor(indicatorColor);
        fragment.setDividerColor(dividerColor);
        //send fragment title to another
        Bundle args = new Bundle();
        args.putString(DATA_NAME, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adUtil = ADUtil.getInstance(mContext);

        // The version placeholder in the request URL is replaced by the app's version name.
        homelistUrl = "http://textapp.news.example/epcapp-app/text-api-epc/home-list?deviceVersion=DEVICEVERSION".replace("DEVICEVERSION", SystemUtils.getVersionName(getActivity()));
        Log.d("test","home page on create");
        title =  getArguments().getString(DATA_NAME);
        Log.d("test","home page title = "+title);
        mContext = getActivity();
        application = (EpcApp) getActivity().getApplication();
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        // True when the stored simple-mode value equals 開啟, ignoring case.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        localFile = new LocalFileUtil(mContext);
    }

    @Override
    public void onResume(){
        Log.d("test","home page onResume");
        super.onResume();
        FragmentActivity activity = getActivity();
        // Only a MainActivity host gets its custom tab bar switched on and rebuilt.
        if(activity instanceof MainActivity) {
            MainActivity act = (MainActivity) activity;
            act.setShowCustomTab(true);
            act.initCustomTab();
        }
        // isVisible comes from the base fragment, so only the tab on screen refetches or touches
        // the background timer.
        if(isVisible) {
                    // When the application has flagged a restart and the device is online, the
                    // list is fetched again behind the progress dialog that objectFinish later
                    // dismisses.
                    if(application.needToRestartApp && ConnectivityUtil.isConnected(getContext())) {
                        if(getParentFragment() instanceof TabFragment) {
                            ((TabFragment)getParentFragment()).showProgressDialog();
                        }
                        Log.d("test"," lifecyclehandler url = "+"http://textapp.news.example/epcapp-app/text-api-epc/home-list?deviceVersion=DEVICEVERSION"+" version: "+ Build.VERSION.RELEASE);
                        RelatedStocksAsyncTask task = new RelatedStocksAsyncTask();
                        task.delegate = mAsync;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{homelistUrl,"home"});
                    }
                    // Pairs with onStop, which starts this timer when the app goes to the
                    // background while this tab is visible.
                    application.stopWaitInBackgroundTimer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("test","home page on create view");
        return inflater.inflate(R.layout.home_page_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test","on home page view create");
        // Both helpers call getView(), which is available by the time onViewCreated runs;
        // initfloatBannerAD has to come before loadfloatBannerAD because the ad listener uses its
        // views and handlers.
        initSwipe();
        initfloatBannerAD();
        listRecyclerView = (RecyclerView) getView().findViewById(R.id.homelist_recycle_view);
        linearLayoutManager = new LinearLayoutManager(mContext);
        listRecyclerView.setLayoutManager(linearLayoutManager);
        // An empty adapter until data arrives; onVisible reads its item count of zero to decide
        // whether to show the progress dialog.
        listRecyclerView.setAdapter(new HomePageRecycleAdapter(mContext,getActivity(),null,new ArrayList<String>(),
                new ArrayList<String>(),new ArrayList<String>(),adOutput_list));
        isPrepared = true;
        if(ConnectivityUtil.isConnected(mContext)) {
            loadfloatBannerAD("PS2_AppTx_Homepage_Floating","","");
        }
        // isViewShown is kept by the base fragment; when it is false, lazyLoad runs here, and
        // lazyLoad itself returns unless the tab is visible.
        if(!isViewShown) {
            lazyLoad();
        }
    }

    /**
     * Needs the inflated layout, so it is only called from onViewCreated.
     */
    private void initSwipe() {
        // Pull Refresh
        laySwipe = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(
                android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light
        );
    }


    /**
     * refresh tells the next objectFinish to show the update toast and stop the spinner.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh = true;
            if (ConnectivityUtil.isConnected(getContext())) {
                RelatedStocksAsyncTask task = new RelatedStocksAsyncTask();
                task.delegate = mAsync;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{homelistUrl,"home"});
            }else if(refresh){
                Toast.makeText(mContext,R.string.updateSucess,Toast.LENGTH_SHORT).show();
                refresh= false;
                laySwipe.setRefreshing(false);
            }
        }
    };

    /**
     * Scales a value by densityDpi over 160 with integer division: 10 at densityDpi 480 gives 4800
     * / 160 = 30, and 3 at 120 gives 360 / 160 = 2.
     */
    public static int getDPI(int pixel, DisplayMetrics displayMetrics) {
        return (pixel * displayMetrics.densityDpi) / 160;
    }

    /**
     * Receives the parsed home list: typeList holds the keys looked up in segments, and nameList
     * and allSegments go to the adapter. A missing key or wrong type throws inside the try and
     * skips the adapter rebuild, while the toast and dialog steps after the catch still run.
     */
    @Override
    public void objectFinish(Map<String, Object> objectMap, String category) {
        // Read again on every result so that a later loadfloatBannerAD sees the current
        // preference.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        try {
            List<String> typelist = (List<String>) objectMap.get("typeList");
            Map<String, Object> segment = (Map<String, Object>) objectMap.get("segments");
            List<String> namelist = (List<String>) objectMap.get("nameList");
            List<String> alldatelist = (List<String>) objectMap.get("allSegments");

            // Running position offset across segments; it sets the ad position for every segment
            // after the first.
            int index=0;
            // Offset of the ad inside each of the first four segments; segments beyond this
            // array's length never get an ad.
            int[] homeAdLocation = {3,3,3,3};

            Map<String, Map<String, Object>> homeMapAd = adUtil.getAdsMap();
            adOutput_list.clear();
            for (int i = 0; i < typelist.size(); i++) {
                int j=i+1;
                    // The ad key is numbered from 1, so segment 0 uses the settings ending in 1
                    // and segment 3 those ending in 4.
                    String adid = "PS2_AppTx_Homepage_Fixed"+String.valueOf(j);
                if(i < homeAdLocation.length){
                    List<Map<String, Object>> epcList = (List<Map<String, Object>>) segment.get(typelist.get(i).toString());
                    // A segment missing from segments is skipped without moving index.
                    if(epcList != null){
                        // A segment of 3 items or fewer gets no ad, and its size is added to the
                        // running offset.
                        if(homeAdLocation[i] >= epcList.size()){
                            index += epcList.size();
                        }else {
                            // Only k equal to the segment's offset does anything, so each segment
                            // adds at most one entry.
                            for (int k = 0; k < epcList.size(); k++) {
                                // The first segment's ad goes at its own offset, 3, and index
                                // restarts at size - 1; for a 10-item segment that is 9.
                                if (i == 0 && homeAdLocation[i] == k) {
                                    int adPosition = homeAdLocation[i];
                                    index = epcList.size() - 2 + 1;
                                    // If the ads map has no entry for adid, the position still
                                    // gets a null value.
                                    adOutput_list.put(adPosition, homeMapAd.get(adid));
                                } else if (homeAdLocation[i] == k) {
                                    int adPosition = index + k;
                                    index += epcList.size() + 1;
                                    adOutput_list.put(adPosition, homeMapAd.get(adid));
                                }
                            }
                        }
                    }
                }

            }

            // A fresh adapter for each result, holding the same adOutput_list filled above.
            recycleAdapter = new HomePageRecycleAdapter(mContext,getActivity(),segment,typelist, namelist, alldatelist, adOutput_list);
            listRecyclerView.setAdapter(recycleAdapter);

            fab = (FloatingActionButton) getView().findViewById(R.id.fab);

            // Scrolls the list smoothly back to position 0; the listener is set again on each
            // result.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    linearLayoutManager.smoothScrollToPosition(listRecyclerView,null,0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so a pull-to-refresh spinner is always stopped once a
        // response arrives.
        if(refresh){
            Toast.makeText(mContext,R.string.updateSucess,Toast.LENGTH_SHORT).show();
            refresh= false;
            laySwipe.setRefreshing(false);
        }

        // Closes the dialog shown by lazyLoad, onResume or onVisible, whether or not parsing
        // succeeded.
        if(getParentFragment() instanceof TabFragment) {
            ((TabFragment) getParentFragment()).dismissProgressDialog();
        }

    }

    /**
     * Only objectFinish handles results in this fragment; this callback and processFinish do
     * nothing.
     */
    @Override
    public void listFinish(ArrayList<Map<String, Object>> result) {

    }

    @Override
    public void processFinish(Map<String, Object> result) {
    }

    /**
     * After 200 ms, shows the parent's progress dialog if the list view does not exist yet or its
     * adapter is empty; a filled list, or a list with no adapter, shows nothing.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("test","check 111111111");
                if(listRecyclerView != null) {
                    if (listRecyclerView.getAdapter() != null && listRecyclerView.getAdapter().getItemCount() == 0) {
                        if (getParentFragment() instanceof TabFragment) {
                            ((TabFragment) getParentFragment()).showProgressDialog();
                        }
                    }
                }else{
                    if(getParentFragment() instanceof TabFragment) {
                        ((TabFragment) getParentFragment()).showProgressDialog();
                    }
                }
            }
        },200);
    }

    /**
     * Records the screen view and warns when offline. When connected, it creates the interstitial
     * ad if none exists and starts the home-list request behind the progress dialog.
     */
    @Override
    protected void lazyLoad() {
        if(!isVisible){
            return;
        }

        sendGA();
        // Offline, the dialog offers retry or offline reading; the request below is only sent if
        // ConnectivityUtil reports a connection.
        if(!NetworkStateUtils.isInternetConnected(getActivity())) {
            Log.d("test", "title = "+title);
            showOfflineDialog();
        }
        Log.d("test","homepage lazyload");
        if(ConnectivityUtil.isConnected(getContext())) {
            // Created once; later visits reuse the existing interstitial.
            if(adUtil.mInterstitialAd == null)
                adUtil.initInterstitialAd();

            if(getParentFragment() instanceof TabFragment) {
                ((TabFragment) getParentFragment()).showProgressDialog();
            }
            RelatedStocksAsyncTask task = new RelatedStocksAsyncTask();
            task.delegate = this;
            Log.d("test"," lifecyclehandler urlREplace = "+homelistUrl);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{homelistUrl,"home"});
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d("test","home page on pause");
    }

    @Override
    public void onStop(){
        super.onStop();

        // Starts the application's background timer only when this tab is visible and
        // LifecycleHandler reports the app neither in the foreground nor visible; onResume stops
        // it.
        if(isVisible && !LifecycleHandler.isApplicationInForeground() && !LifecycleHandler.isApplicationVisible()) {
            Log.d("test"," lifecyclehandler not visible and not in foreground");
            application.startWaitInBackgroundTimer();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending padding runnable touches the ad views, so it is removed when the view is
        // torn down.
        if(getClosebtnPaddingHandler != null && getClosebtnPaddingRunnable != null){
            getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
        }
    }

    /**
     * Reports the main-page screen name through the application's tracker; this needs an attached
     * activity.
     */
    public void sendGA(){
        String screenName = getActivity().getResources().getString(R.string.ga_screen_main_page);
        application.trackSreen(getActivity(),screenName);
    }

    /**
     * Retry resends the home-list request without a progress dialog or a connectivity check;
     * offline reading opens MainActivity on the stored paper-list-overview menu.
     */
    private void showOfflineDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_network_title)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RelatedStocksAsyncTask task = new RelatedStocksAsyncTask();
                        task.delegate = mAsync;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{homelistUrl,"home"});
                    }
                })
                .setNegativeButton(R.string.offline_read, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("test","activity = "+getActivity().getClass().getSimpleName());
                        LocalFileUtil localFileUtil = new LocalFileUtil(getActivity());
                        ArrayList<Map<String, Object>> menulist = localFileUtil.getMenuList();
                        List<Map<String, Object>> subMenu = new ArrayList<>();
                        String listCode = "";// get header name
                        int tabId = 0;
                        // Takes the first menu entry whose signatureCode is paper-list-overview;
                        // with no match, subMenu stays empty, the header name empty and tabId 0,
                        // so mainId becomes -1.
                        for(Map<String, Object> map : menulist){
                            if(map.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")){
                                subMenu = (List<Map<String, Object>>) map.get("subMenu");
                                listCode = map.get("chiName").toString();
                                tabId = Integer.valueOf(map.get("id").toString());
                                break;
                            }
                        }

                        // Copied into an ArrayList so putExtra can store it as a Serializable
                        // extra.
                        ArrayList<Map<String, Object>> tabsSubMenu = new ArrayList<>();
                        for(Map<String, Object> mapSub : subMenu){
                            tabsSubMenu.add(mapSub);
                        }
                        final Intent subIntent = new Intent(getContext(), MainActivity.class);
                        subIntent.putExtra("tabsReplace", true);
                        subIntent.putExtra("menuHeader", false);
                        subIntent.putExtra("headerName", listCode);
                        // The intent carries the menu id minus 1, so menu id 5 gives mainId 4.
                        subIntent.putExtra("mainId",tabId-1);
                        subIntent.putExtra("tabsSubMenu", tabsSubMenu);
                        getContext().startActivity(subIntent);
                    }
                }).create().show();
    }

    /**
     * Download and image-list results are not handled by this fragment.
     */
    @Override
    public void DownloadFinish(Boolean result) {

    }

    @Override
    public void getImageList(List<Object> resultList) {

    }

    /**
     * Finds the banner views and prepares both handlers and runnables; the PublisherAdView created
     * here is replaced by loadfloatBannerAD when an enabled ad is configured.
     */
    public void initfloatBannerAD(){
        ad_view_layout = (RelativeLayout) getView().findViewById(R.id.ad_view_layout);
        smallBannerLayout = (RelativeLayout) getView().findViewById(R.id.smallBannerLayout);
        adClose = (ImageView) getView().findViewById(R.id.ad_close);
        mAdView = new PublisherAdView(mContext);
        getClosebtnPaddingHandler = new Handler();
        getClosebtnPaddingRunnable = new Runnable() {
            @Override
            public void run() {
                // The bottom padding is the layout height minus half the close button's height,
                // because division binds first: a 100 px layout and a 40 px button give 80.
                adClose.setPadding(0, 0, 0, ad_view_layout.getHeight()- adClose.getHeight() /2);
            }
        };
        bannerHandler = new Handler();
        // Timed teardown: destroys the ad, empties and hides the layouts and the close button, and
        // cancels both pending runnables.
        dismissBannerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAdView != null){
                    mAdView.destroy();
                    ad_view_layout.removeAllViews();
                    ad_view_layout.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);
                    smallBannerLayout.setVisibility(View.GONE);
                    adClose.setVisibility(View.GONE);
                    getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
                    bannerHandler.removeCallbacks(dismissBannerRunnable);
                }
            }
        };
        // Closing by hand does the same teardown as the timed dismissal, and hides the button even
        // when there is no ad view.
        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdView != null){
                    mAdView.destroy();
                    ad_view_layout.removeAllViews();
                    ad_view_layout.setVisibility(View.GONE);
                    mAdView.setVisibility(View.GONE);
                    adClose.setVisibility(View.GONE);
                    smallBannerLayout.setVisibility(View.GONE);
                    getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
                    bannerHandler.removeCallbacks(dismissBannerRunnable);
                }

                adClose.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Shows nothing when the ads map is empty, simple mode is on, adIdKey has no settings, or its
     * settings are disabled.
     */
    public void loadfloatBannerAD(String adIdKey, String epcType, String devicePreviousActivity){
        try {
            List<String> getAdIds = new ArrayList<>();
            Map<String, Map<String, Object>> currentAdsMap = adUtil.getAdsMap();
            if (currentAdsMap.isEmpty() || checkSimpleMode) {
            } else {
                Map<String, Object> currentMap = currentAdsMap.get(adIdKey);

                if(currentMap != null && !currentMap.isEmpty()) {
                    // Each ad entry needs adUnitPath and a Boolean enable; a missing value throws,
                    // and the catch below swallows it, leaving no banner.
                    String adUnitPath = currentMap.get("adUnitPath").toString();
                    Boolean enable = (Boolean) currentMap.get("enable");
                    ArrayList<AdSize> adSizesLists= adUtil.getAdSize(currentMap);

                    if (enable) {
                        // No custom targeting is sent with the request.
                        Map<String,String> adTargeting = new HashMap<>();
                        mAdView = adUtil.initPublisherAdView(adUnitPath,adSizesLists, adTargeting);
                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // The banner view is attached only once an ad has loaded. The
                                // padding runnable runs 500 ms later, and the banner dismisses
                                // itself after 999000 ms, which is 16 minutes 39 seconds.
                                adClose.setVisibility(View.VISIBLE);
                                ad_view_layout.removeAllViews();
                                ad_view_layout.addView(mAdView);
                                getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable,500);
                                bannerHandler.postDelayed(dismissBannerRunnable, 999000);
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                            }
                        });
                    }

                }
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

}
