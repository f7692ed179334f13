/*
 * Shows one tab's paged article list and a floating banner ad. The list comes from a URL in the
 * fragment arguments with a page number appended, and empty ad placeholders are inserted among the
 * items. onViewCreated sets an adapter with no data and requests page 1. RelatedStocksAsyncTask
 * reports back through objectFinish: a "raltimeList" response rebuilds the adapter and the scroll
 * listener, and a "loadmore" response appends items. Swipe-to-refresh, the offline dialog's retry
 * and onResume after needToRestartApp each reset pageNo to 1 and request the first page again,
 * while scrolling raises pageNo. lazyLoad can load the floating banner only after a page-1
 * response with items has set channelCode and sectionCode.
 */
package com.dorvarix.android.text.epc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dorvarix.android.text.epc.EpcApp;
import com.dorvarix.android.text.epc.adapter.RecycleAdapter;
import com.dorvarix.android.text.epc.base.EndlessRecyclerViewScrollListener;
import com.dorvarix.android.text.epc.base.LifecycleHandler;
import com.dorvarix.android.text.epc.base.RelatedStocksAsyncTask;
import com.dorvarix.android.text.epc.base.TabBaseFragment;
import com.dorvarix.android.text.epc.util.ADUtil;
import com.dorvarix.android.text.epc.util.ConnectivityUtil;
import com.dorvarix.android.text.epc.util.LocalFileUtil;
import com.dorvarix.android.text.epc.util.PreferencesUtils;
import com.dorvarix.android.text.epc.widget.AsyncResponse;
import com.dorvarix.android.text.util.NetworkStateUtils;
import com.dorvarix.ps.text.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements AsyncResponse so that each fetch reports through objectFinish. Of the other
 * callbacks, processFinish, getImageList and DownloadFinish are empty and listFinish only logs.
 */
public class RealTimeListFragment extends TabBaseFragment implements AsyncResponse {
    private static final String TAG = "HomeListFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String DATA_NAME = "name";
    private static final String DATA_URL = "url";
    private static final String DATA_REALTIME = "dataRealTime";
    private static final String DATA_HEADER_NAME = "headerName";
    private static final String DATA_SIGNATURECODE = "signatureCode";
    private Context mContext;
    private SwipeRefreshLayout laySwipe;
    /**
     * Set by swipe-to-refresh and cleared by the next page-1 response. If that response has
     * articles, it also shows the update toast and stops the spinner.
     */
    private Boolean refresh = false;
    private RecyclerView listRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener loadMoreListener;
    private FloatingActionButton fab;
    /**
     * Lets the anonymous listeners below pass this fragment as the task delegate, where this would
     * name the listener itself.
     */
    private AsyncResponse mAsync = this;
    private PowerManager.WakeLock mWakeLock;
    private PreferencesUtils preferencesUtils;
    /**
     * True when the simple-mode preference equals "開啟". It is read again on every response. While
     * it is true, no ad placeholders are inserted and no floating banner is loaded.
     */
    private Boolean checkSimpleMode;
    private boolean isPrepared;
    private EpcApp application;
    private String url;
    LocalFileUtil localFile;
    private PublisherAdView mAdView;
    private ADUtil adUtil;
    /**
     * List indexes where ad placeholders go, taken from adUtil for the current list size.
     */
    private ArrayList<Integer> list_adPosition;

    private RelativeLayout ad_view_layout, smallBannerLayout;
    private ImageView adClose;
    /**
     * One handler repositions the close button shortly after a banner loads, and the other removes
     * the banner after a long delay.
     */
    private Handler bannerHandler, getClosebtnPaddingHandler;
    private Runnable dismissBannerRunnable, getClosebtnPaddingRunnable;

    /**
     * Items of the current list, including the empty maps inserted as ad placeholders. Load-more
     * pages are appended to this same list.
     */
    private ArrayList<Map<String, Object>> realtimeInfo;
    private RecycleAdapter recycleAdapter;
    private Boolean realTime;
    private String channelCode;
    private String title = "";
    private String headerName;
    private String sectionCode;
    private String signatureCode = "";
    private Date CurrentSelectDate;
    ProgressDialog mProgressDialog;

    /**
     * Page last requested. It is appended to url, which already ends in "?page=", so page 2 of
     * ".../list" is ".../list?page=2".
     */
    private int pageNo = 1;

    /**
     * Title and realTime are set on the instance and also stored in the arguments. onCreate then
     * overwrites both from the arguments, so the arguments decide the values the fragment uses.
     */
    public static RealTimeListFragment newInstance(String title, int indicatorColor, int dividerColor, int pos, Context context, String url, Boolean realTime, String headerName, String signatureCode) {
        final RealTimeListFragment homeListFragment = new RealTimeListFragment();
        homeListFragment.setTitle(title);
        homeListFragment.setRealTime(realTime);
        homeListFragment.setIndicatorColor(indicatorColor);
        homeListFragment.setDividerColor(dividerColor);
        Bundle bundle = new Bundle();
        bundle.putString(DATA_NAME, title);
        bundle.putString(DATA_URL, url);
        bundle.putBoolean(DATA_REALTIME, realTime);
        bundle.putString(DATA_HEADER_NAME, headerName);
        bundle.putString(DATA_SIGNATURECODE, signatureCode);
        homeListFragment.setArguments(bundle);
        return homeListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity's custom tab is switched off and rebuilt before the fragment's own
        // setup runs.
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setShowCustomTab(false);
            ((MainActivity) activity).initCustomTab();
        }
        super.onCreate(savedInstanceState);
        Log.d("test", "realtime list on create");
        title = getArguments().getString(DATA_NAME);
        signatureCode = getArguments().getString(DATA_SIGNATURECODE);
        Log.d("test", "realtime list title = " + title);
        // The page number is added later, right before each request.
        url = getArguments().getString(DATA_URL) + "?page=";
        Log.i("test", "realtime url " + url);
        realTime = getArguments().getBoolean(DATA_REALTIME);
        headerName = getArguments().getString(DATA_HEADER_NAME);
        // A list whose signatureCode is "realtime-list-all" is treated as real-time even when the
        // argument says false.
        if (!realTime && signatureCode.equalsIgnoreCase("realtime-list-all")) {
            realTime = true;
        }
        mContext = getActivity();
        application = (EpcApp) getActivity().getApplication();
        preferencesUtils = PreferencesUtils.getInstance(mContext);
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");
        adUtil = ADUtil.getInstance(getActivity());
        localFile = new LocalFileUtil(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("test", "home list on create view");
        return inflater.inflate(R.layout.home_list_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isVisible) {
            // A reload happens only when the application flags needToRestartApp and a connection
            // exists. It relies on mProgressDialog having been created in onViewCreated.
            if (application.needToRestartApp && ConnectivityUtil.isConnected(getContext())) {
                if (!mProgressDialog.isShowing()) {
                    Log.d("test", "homelist progressdialog show");
                    mProgressDialog.show();
                }
                Log.d("test", " lifecyclehandler url = " + url.toString());
                // Restarts paging, so the next load-more asks for page 2.
                pageNo = 1;
                RelatedStocksAsyncTask asyn = new RelatedStocksAsyncTask();
                asyn.delegate = RealTimeListFragment.this;
                asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.url + pageNo, "raltimeList");
            }
            // Runs on every resume while isVisible is true, whether or not a reload happened.
            application.stopWaitInBackgroundTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isVisible) {
            // The background timer starts only when the app is neither in the foreground nor
            // visible, not when the user just moves between screens of the app.
            if (!LifecycleHandler.isApplicationInForeground() && LifecycleHandler.isApplicationVisible() == false) {
                Log.d("test", " lifecyclehandler not visible and not in foreground");
                application.startWaitInBackgroundTimer();
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending close-button padding update so that it does not run after the views are
        // gone.
        if (getClosebtnPaddingHandler != null && getClosebtnPaddingRunnable != null) {
            getClosebtnPaddingHandler.removeCallbacks(getClosebtnPaddingRunnable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test", "on home list view create" + getActivity().getTitle());
        // output is the field declared below, and this class never adds to it. The positions and
        // map built here therefore come from an empty list, and the real data and ad map arrive
        // with the adapter built in objectFinish.
        list_adPosition = adUtil.getListADPosition(output.size(), new int[]{3, 8, 13, 18});
        Log.i("test", "check url " + url.toString());
        final LinkedHashMap<Integer, Map<String, Object>> real_adPositionMap = new LinkedHashMap();
        if (!checkSimpleMode) {
            setADPosition(output, real_adPositionMap, list_adPosition);
        }
        initSwipe();

        initfloatBannerAD();

        listRecyclerView = (RecyclerView) getView().findViewById(R.id.homelist_recycle_view);
        linearLayoutManager = new LinearLayoutManager(mContext);
        listRecyclerView.setLayoutManager(linearLayoutManager);
        // The first adapter gets null data. objectFinish replaces it once page 1 arrives.
        listRecyclerView.setAdapter(new RecycleAdapter(mContext, getActivity(), null, "homeList", "", realTime, title, headerName, real_adPositionMap, channelCode, sectionCode, CurrentSelectDate, signatureCode));
        isPrepared = true;
        // lazyLoad is called here only when isViewShown is false, and lazyLoad itself returns at
        // once unless isVisible is true.
        if (!isViewShown) {
            lazyLoad();
        }
        // The dialog is created and shown before the first request. objectFinish dismisses it
        // whichever way page 1 turns out, and onResume shows it again for a reload.
        mProgressDialog = new ProgressDialog(getActivity(), R.style.StyledDialog);
        mProgressDialog.setMessage("載入中");
        mProgressDialog.show();
        mProgressDialog.setCancelable(true);
        Log.d("test", "homelist progressdialog");
        RelatedStocksAsyncTask asyn = new RelatedStocksAsyncTask();
        asyn.delegate = RealTimeListFragment.this;
        // Page 1 runs on the thread-pool executor and is tagged "raltimeList", so its response
        // rebuilds the adapter rather than appending.
        asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.url + pageNo, "raltimeList");

    }

    /**
     * Needs the view to exist, so it runs from onViewCreated.
     */
    private void initSwipe() {
        laySwipe = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
        laySwipe.setOnRefreshListener(onSwipeToRefresh);
        laySwipe.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_green_light, android.R.color.holo_orange_light);
    }

    ListAdapter adapter = null;
    ArrayList<Map<String, Object>> output = new ArrayList<>();

    /**
     * A pull resets to page 1 and uses the same "raltimeList" path as the first load, so the whole
     * list and adapter are replaced. The spinner stops in objectFinish, not here.
     */
    private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);
            refresh = true;
            new LocalFileUtil(mContext);

            pageNo = 1;

            RelatedStocksAsyncTask asyn = new RelatedStocksAsyncTask();
            asyn.delegate = mAsync;
            asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url + pageNo, "raltimeList");
        }
    };


    @Override
    public void processFinish(Map<String, Object> output) {

    }

    /**
     * Shared holder: a page-1 response stores its list here, and sendGA later overwrites it with
     * the menu list.
     */
    ArrayList<Map<String, Object>> typeOutput = new ArrayList<>();

    @Override
    public void listFinish(ArrayList<Map<String, Object>> output) {
        Log.d("test", "list finish state");
    }

    int indexOfResultList;
    private ArrayList<Map<String, Object>> partOfResultList;

    @Override
    public void objectFinish(Map<String, Object> output, String taskString) {
        // Read again on each response, so a change to simple mode applies to the next list that is
        // built.
        checkSimpleMode = preferencesUtils.getSimpleMode().equalsIgnoreCase("開啟");

        if (taskString.equalsIgnoreCase("raltimeList")) {
            // Each "raltimeList" response replaces the whole list and builds a new adapter. When
            // articleSegments is null the list stays as it is, and only the refresh spinner and
            // progress dialog are stopped.
            realtimeInfo = (ArrayList<Map<String, Object>>) output.get("articleSegments");
            if (realtimeInfo != null) {
                // Ad indexes are worked out from the page size before placeholders are added. In
                // load-more pages no placeholders are inserted.
                list_adPosition = adUtil.getListADPosition(realtimeInfo.size(), new int[]{3, 8, 13, 18});
                final LinkedHashMap<Integer, Map<String, Object>> adPositionMap = new LinkedHashMap();
                if (!checkSimpleMode) {
                    setADPosition(realtimeInfo, adPositionMap, list_adPosition);
                }
                // The list is stored in typeOutput, while realtimeInfo is the list that later
                // pages are appended to.
                typeOutput = realtimeInfo;
                if (!realtimeInfo.isEmpty()) {
                    // The channel and section codes come from the first item. An empty page leaves
                    // the earlier values in place. These codes go to the adapter and to the
                    // floating banner in lazyLoad.
                    channelCode = realtimeInfo.get(0).get("channelCode").toString();
                    sectionCode = realtimeInfo.get(0).get("sectionId").toString();
                }
                recycleAdapter = new RecycleAdapter(mContext, getActivity(), realtimeInfo, "homeList", "", realTime, title, headerName, adPositionMap, channelCode, sectionCode, CurrentSelectDate, signatureCode);
                listRecyclerView.setAdapter(recycleAdapter);
                // onLoadMore bumps pageNo before fetching, so the first load-more requests page 2.
                // execute() runs on AsyncTask's serial executor, so load-more requests run one
                // after another. It replaces the listener of the previous page-1 response.
                listRecyclerView.removeOnScrollListener(loadMoreListener);
                listRecyclerView.addOnScrollListener(loadMoreListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        Log.d("test", "on Load More");
                        RelatedStocksAsyncTask asyn = new RelatedStocksAsyncTask();
                        asyn.delegate = mAsync;
                        pageNo += 1;
                        asyn.execute(url + pageNo, "loadmore");

                    }
                });
                // The response can arrive after the view is gone, so the button is wired only
                // while a view exists.
                if (getView() != null) {
                    fab = (FloatingActionButton) getView().findViewById(R.id.fab);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scroll to first item
                            linearLayoutManager.smoothScrollToPosition(listRecyclerView, null, 0);
                        }
                    });
                }

                // A page-1 response with data also shows the update toast.
                if (refresh) {
                    Toast.makeText(mContext, R.string.updateSucess, Toast.LENGTH_SHORT).show();
                    refresh = false;
                    laySwipe.setRefreshing(false);
                }


                // Null check because the dialog is created in onViewCreated.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

            } else {
                // A page-1 response without articles still stops the spinner and the dialog. The
                // earlier list and adapter stay on screen, and no toast is shown.
                refresh = false;
                laySwipe.setRefreshing(false);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
        else {
            // 在加载更多中添加新数据
            int curSize = recycleAdapter.getItemCount();
            ArrayList<Map<String, Object>> moreInfo = (ArrayList<Map<String, Object>>) output.get("articleSegments");
            // A page without articles (past the last one, or an error) adds nothing.
            if (moreInfo != null) {
                // Any task string other than "raltimeList" lands here. It relies on recycleAdapter
                // and realtimeInfo having been set by an earlier page-1 response with articles.
                realtimeInfo.addAll(moreInfo);
                recycleAdapter.notifyItemRangeInserted(curSize, moreInfo.size());
            }
        }
    }


    @Override
    protected void lazyLoad() {
        Log.d("test", "lazyload");
        // Gated by isVisible, so a hidden tab neither tracks nor prompts.
        if (!isVisible) {
            return;
        }
        // The screen is tracked before the network check, so it is counted offline too.
        sendGA();
        if (!NetworkStateUtils.isInternetConnected(getActivity())) {
            // Paper lists skip the offline dialog. When headerName is set they only log, and when
            // it is null with a paper-list code nothing happens.
            if (headerName != null && signatureCode.contains("paper-list")) {
                Log.d("test", "headerName = " + headerName);
            } else if (!signatureCode.contains("paper-list")) {
                Log.d("test", "title = " + title);
                showOfflineDialog();
            }
        }

        // Both codes are set only by a page-1 response with items, so a call before data arrives
        // loads no banner.
        if (channelCode != null && sectionCode != null && ConnectivityUtil.isConnected(mContext)) {
            loadfloatBannerAD("PS2_AppTx_Listing_Floating", sectionCode, channelCode);
        }
    }

    /**
     * Offers a choice: retry loads the list again, and offline reading opens the stored paper menu
     * in MainActivity.
     */
    private void showOfflineDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_network_title)
                .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //retry
                                RelatedStocksAsyncTask asyn = new RelatedStocksAsyncTask();
                                asyn.delegate = mAsync;
                                // Retry starts again from page 1, as the first load does.
                                pageNo = 1;
                                asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url + pageNo, "raltimeList");
                            }
                        }
                )
                .setNegativeButton(R.string.offline_read,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //offline home page
                                LocalFileUtil localFile = new LocalFileUtil(getActivity());
                                ArrayList<Map<String, Object>> fileList = localFile.getMenuList();
                                List<Map<String, Object>> listFile = new ArrayList<>();
                                String menuHeader = "";
                                int menuId = 0;
                                // Takes the first menu entry whose signatureCode is
                                // "paper-list-overview". If there is none, the header stays "",
                                // the sub-menu stays empty and the id stays 0.
                                for (Map<String, Object> map : fileList) {
                                    if (map.get("signatureCode").toString().equalsIgnoreCase("paper-list-overview")) {
                                        listFile = (List<Map<String, Object>>) map.get("subMenu");
                                        menuHeader = map.get("chiName").toString();
                                        menuId = Integer.valueOf(map.get("id").toString());
                                        break;
                                    }
                                }
                                // Copied into an ArrayList so that putExtra can take it as a
                                // Serializable value.
                                ArrayList<Map<String, Object>> tabSubMenu = new ArrayList();
                                for (Map<String, Object> subMenu : listFile) {
                                    tabSubMenu.add(subMenu);
                                }
                                Intent intent2 = new Intent(getContext(), MainActivity.class);
                                intent2.putExtra("tabsReplace", true);
                                intent2.putExtra("menuHeader", false);
                                intent2.putExtra("headerName", menuHeader);
                                // One less than the menu id, so id 5 becomes mainId 4. With no
                                // matching entry this gives -1.
                                intent2.putExtra("mainId", menuId - 1);
                                intent2.putExtra("tabsSubMenu", tabSubMenu);
                                getContext().startActivity(intent2);
                            }
                        }
                )
                .create()
                .show();
    }

    /**
     * Inserts an empty map into adOutput at each ad index and records that index with its ad
     * setting. Index x takes setting "PS2_AppTx_Listing_Fixed" plus (x + 1), so the first index
     * uses Fixed1. Insertions shift later items: with 10 items and indexes 3 and 8, inserting at 3
     * gives 11 items, then 11 > 8 lets index 8 insert too, giving 12. An index is skipped when the
     * list isn't longer than it, or when its setting is missing.
     */
    private void setADPosition(ArrayList<Map<String, Object>> adOutput, LinkedHashMap<Integer, Map<String, Object>> ADPositionMap, ArrayList<Integer> list_adPosition) {
        if (list_adPosition != null && !list_adPosition.isEmpty()) {
            Map<String, Map<String, Object>> ADHashMap = adUtil.getAdsMap();
            if (!ADHashMap.isEmpty()) {
                for (int x = 0; x < list_adPosition.size(); x++) {
                    if (x < list_adPosition.size()) {
                        Map<String, Object> singleADSetting = ADHashMap.get("PS2_AppTx_Listing_Fixed" + (x + 1));
                        if (singleADSetting != null) {
                            if (adOutput.size() > list_adPosition.get(x)) {
                                adOutput.add(list_adPosition.get(x), new HashMap());
                                ADPositionMap.put(list_adPosition.get(x), singleADSetting);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the screen name to the application. A top-level list is tracked by its title. A
     * sub-list is tracked as "header - title", e.g. "A - B" for header "A" and title "B".
     */
    private void sendGA() {
        typeOutput = localFile.getMenuList();

        for (Map<String, Object> stringObjectMap : typeOutput) {
            if (headerName == null) {
                if (stringObjectMap.get("chiName").equals(title.toString())) {
                    String trackTitle = title.toString().trim();
                    application.trackSreen(getActivity(), trackTitle);
                }

            } else {
                // Only the menu entry named headerName that has a subMenu is searched, and within
                // it the sub-item named title.
                if (stringObjectMap.get("chiName").equals(headerName.toString()) && !stringObjectMap.get("subMenu").equals(null)) {
                    for (Map<String, Object> smap : (List<Map<String, Object>>) stringObjectMap.get("subMenu")) {
                        if (smap.get("chiName").equals(title.toString()) && headerName.equals(stringObjectMap.get("chiName").toString())) {
                            String headTitle = stringObjectMap.get("chiName").toString();
                            String subTitle = smap.get("chiName").toString();
                            String trackTitle = headTitle.trim() + " - " + subTitle.trim();
                            application.trackSreen(getActivity(), trackTitle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds the banner views and builds the two runnables. Call it before loadfloatBannerAD, whose
     * load callback posts those runnables, and after the view exists.
     */
    public void initfloatBannerAD() {
        ad_view_layout = (RelativeLayout) getView().findViewById(R.id.ad_view_layout);
        smallBannerLayout = (RelativeLayout) getView().findViewById(R.id.smallBannerLayout);
        adClose = (ImageView) getView().findViewById(R.id.ad_close);
        getClosebtnPaddingHandler = new Handler();
        getClosebtnPaddingRunnable = new Runnable() {
            @Override
            public void run() {
                // The bottom padding is the layout height minus half the button height: a 100 px
                // layout and a 40 px button give 80 px. It runs 500 ms after the ad loads so that
                // both heights have been measured.
                adClose.setPadding(0, 0, 0, ad_view_layout.getHeight() - adClose.getHeight() / 2);

            }
        };
        bannerHandler = new Handler();
        // Fired 999000 ms (999 s) after a load. It destroys the ad, hides every banner view and
        // cancels both pending runnables.
        dismissBannerRunnable = new Runnable() {
            public void run() {
                if (mAdView != null) {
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
        // Closing does the same teardown as the timed dismissal. The button is hidden even when no
        // ad view exists.
        adClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdView != null) {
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
     * Builds a banner only when the ads map is not empty, simple mode is off, and the entry for
     * adKey has enable set to true. Its unit path and sizes come from that entry. Section and
     * channel are added as targeting only when not null.
     */
    public void loadfloatBannerAD(String adKey, String sectioncode, String channelcode) {
        try {
            ArrayList<AdSize> adSize = new ArrayList<>();
            String adUnitPath;
            boolean enable;
            Map<String, Map<String, Object>> adHashMap = adUtil.getAdsMap();
            if (!adHashMap.isEmpty() && !checkSimpleMode) {
                Map<String, Object> topBannerMap = adHashMap.get(adKey);
                if (topBannerMap != null && !topBannerMap.isEmpty()) {
                    adUnitPath = topBannerMap.get("adUnitPath").toString();
                    enable = (Boolean) topBannerMap.get("enable");

                    adSize = adUtil.getAdSize(topBannerMap);

                    if (enable) {
                        Map<String, String> adTargeting = new HashMap<String, String>();
                        if (sectioncode != null) {
                            adTargeting.put(ADUtil.SECTION, sectioncode);
                        }
                        if (channelcode != null) {
                            adTargeting.put(ADUtil.CHANNEL, channelcode);
                        }
                        // The new view is not added to the layout here. onAdLoaded adds it after
                        // an ad arrives.
                        mAdView = adUtil.initPublisherAdView(adUnitPath, adSize, adTargeting);

                        mAdView.setAdListener(new AdListener() {
                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                adClose.setVisibility(View.VISIBLE);
                                // Clears any earlier banner view before adding this one, so only
                                // one is shown.
                                ad_view_layout.removeAllViews();
                                ad_view_layout.addView(mAdView);
                                // Starts the delayed padding fix and the long auto-dismiss.
                                getClosebtnPaddingHandler.postDelayed(getClosebtnPaddingRunnable, 500);
                                bannerHandler.postDelayed(dismissBannerRunnable, 999000L);
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                super.onAdFailedToLoad(errorCode);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the settings or building the view ends the method, and
            // no banner is shown.
            e.getStackTrace();

        }
    }

    @Override
    public void getImageList(List<Object> imageList) {

    }

    @Override
    public void DownloadFinish(Boolean isFinish) {

    }

}
